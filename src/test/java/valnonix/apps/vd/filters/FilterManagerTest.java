/*
 * Exercises the filter store through its shared instance, so setUp parses LIST into a list named
 * "test-list" and adds it, and tearDown removes that name again, leaving every test the same rule
 * set. The blocked helpers call isBlocked with a fixed fourth argument; the one-argument form also
 * fixes the page to PAGE and the request to the other type. The tests check URL anchors, options,
 * exceptions, element hiding, parsing of malformed lines, a byte round trip through serialize and
 * deserialize, matching from several threads, and a separate miner store with the same calls.
 */
package valnonix.apps.vd.filters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import valnonix.apps.vd.filter.RequestOptions;
import valnonix.apps.vd.storage.filterlist.FilterListParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FilterManagerTest {

    /**
     * Each rule backs one or more assertions below. The malformed lines ("!no space comment", a
     * bare "!", "@@", "|", "||") come before the valid rules, so a parse that stopped at them
     * would make later checks fail. The tests expect the $csp rule to be dropped whole.
     */
    public static final String LIST = "[Adblock Plus 2.0]\n"
            + "! Title: Test list\n"
            + "!no space comment\n"
            + "!\n"
            + "@@\n"
            + "|\n"
            + "||\n"
            + "||ads.example.com^\n"
            + "|http://tracker.test/pixel.gif|\n"
            + "/banner/*/ad_\n"
            + ".swf|\n"
            + "||cdn.test^$script,third-party\n"
            + "||img.test^$image,domain=news.test|~sports.news.test\n"
            + "||specific.test^$domain=nogeneric.test\n"
            + "||pop.test^$popup\n"
            + "||xhr.test^$xmlhttprequest\n"
            + "||csp.test^$csp=script-src 'self'\n"
            + "/reGex\\d+/\n"
            + "@@||ads.example.com/allowed^\n"
            + "@@||safe.test^$document\n"
            + "@@||nogeneric.test^$genericblock\n"
            + "@@||nohide.test^$elemhide\n"
            + "@@||nogenhide.test^$generichide\n"
            + "##.ad-banner\n"
            + "news.test,nogenhide.test##.news-ad\n"
            + "news.test#@#.ad-banner\n"
            + "~other.test##.x\n";

    private static final String PAGE = "http://page.test/index.html";

    /**
     * A singleton, so state outlives each test; only what setUp adds is undone in tearDown.
     */
    private FilterManager manager = FilterManager.getInstance();

    @Before
    public void setUp() {
        // The name is the key that tearDown and serializeRestoreRoundTrip pass to
        // removeFilterList.
        manager.addFilterList(new FilterListParser().parse("test-list", LIST));
    }

    @After
    public void tearDown() {
        // Undoes setUp on the shared store, so the list is not carried into later tests.
        manager.removeFilterList("test-list");
    }

    private boolean blocked(String page, RequestOptions options, String url) {
        return manager.isBlocked(page, options, url, "test");
    }

    private boolean blocked(String url) {
        // Most checks vary only the URL; a request with only the other type flag leaves
        // type-limited rules such as $script or $image out of play.
        return blocked(PAGE, new RequestOptions().withOther(), url);
    }

    @Test
    public void blocksAdRequestOnPage() {
        // ||ads.example.com^ has no options, so it fires for a third-party script; nothing in LIST
        // names page.test.
        assertTrue(blocked(PAGE, new RequestOptions().withScript().withThirdParty(), "http://ads.example.com/show.js"));
        assertFalse(blocked(PAGE, new RequestOptions().withScript(), "http://page.test/app.js"));
    }

    @Test
    public void anchorsAndSeparators() {
        // || matches the host or any subdomain, ignoring case. It must start at a host label, so
        // notads.example.com and a copy in the query do not match, and ^ needs a separator after
        // the name, so .community fails.
        assertTrue(blocked("http://sub.ads.example.com/x"));
        assertTrue(blocked("HTTPS://ADS.EXAMPLE.COM"));
        assertFalse(blocked("http://notads.example.com/x"));
        assertFalse(blocked("http://example.com/?u=ads.example.com"));
        assertFalse(blocked("http://ads.example.community/x"));

        // | at both ends anchors the whole URL: a trailing query or anything before the scheme
        // breaks the match.
        assertTrue(blocked("http://tracker.test/pixel.gif"));
        assertFalse(blocked("http://tracker.test/pixel.gif?x=1"));
        assertFalse(blocked("https://x.test/http://tracker.test/pixel.gif"));

        // * spans "300", but the parts must appear in the rule's order.
        assertTrue(blocked("http://x.test/banner/300/ad_1.png"));
        assertFalse(blocked("http://x.test/ad_/banner/1"));

        // A trailing | anchors only the end, so a query after .swf breaks the match.
        assertTrue(blocked("http://x.test/movie.swf"));
        assertFalse(blocked("http://x.test/movie.swf?autoplay"));

        // The slash-delimited rule is a regex matched without case: /reGex\d+/ matches regex42,
        // and \d+ needs at least one digit, so a bare "regex" is not blocked.
        assertTrue(blocked("http://x.test/regex42"));
        assertFalse(blocked("http://x.test/regex"));
    }

    @Test
    public void typePartyAndDomainOptions() {
        // $script,third-party needs both flags: the first-party script and the third-party image
        // both get through.
        assertTrue(blocked(PAGE, new RequestOptions().withScript().withThirdParty(), "http://cdn.test/lib.js"));
        assertFalse(blocked(PAGE, new RequestOptions().withScript(), "http://cdn.test/lib.js"));
        assertFalse(blocked(PAGE, new RequestOptions().withImage().withThirdParty(), "http://cdn.test/a.png"));

        RequestOptions image = new RequestOptions().withImage();
        assertTrue(blocked("http://www.News.test/", image, "http://img.test/a.png"));
        assertFalse(blocked("http://sports.news.test/", new RequestOptions().withImage(), "http://img.test/a.png"));
        assertFalse(blocked("http://other.test/", new RequestOptions().withImage(), "http://img.test/a.png"));
        assertFalse(blocked("http://news.test/", new RequestOptions().withScript(), "http://img.test/a.js"));
    }

    @Test
    public void popupRuleNeedsPopup() {
        assertTrue(blocked(PAGE, new RequestOptions().withPopup(), "http://pop.test/offer"));
        assertFalse(blocked(PAGE, new RequestOptions().withOther(), "http://pop.test/offer"));
        // The untyped ads rule is expected not to fire for a popup request, so untyped rules do
        // not cover popups.
        assertFalse(blocked(PAGE, new RequestOptions().withPopup(), "http://ads.example.com/x"));
    }

    @Test
    public void ruleWithUnknownOptionIsDropped() {
        // Expected to pass only because the rule with the $csp option never loads.
        assertFalse(blocked("http://csp.test/page"));
    }

    @Test
    public void exceptionsAndPageLevelRules() {
        // The @@ rule with the longer path outweighs the block rule on the same host.
        assertFalse(blocked("http://ads.example.com/allowed/x"));
        // $document on safe.test lifts blocking for every request from that page, even to
        // ads.example.com; isWhiteListed reports that page exception, and hasExceptionRule finds
        // the @@ rule for a URL under /allowed/.
        assertFalse(blocked("http://safe.test/a", new RequestOptions().withOther(), "http://ads.example.com/x"));
        assertTrue(manager.isWhiteListed("http://safe.test/a", "http://safe.test/a"));
        assertFalse(manager.isWhiteListed(PAGE, PAGE));
        assertTrue(manager.hasExceptionRule(PAGE, "http://ads.example.com/allowed/1"));

        // $genericblock turns off the generic rules only
        assertFalse(blocked("http://nogeneric.test/", new RequestOptions().withOther(), "http://x.test/banner/1/ad_"));
        // specific.test's rule names a domain, so it still applies on nogeneric.test; on PAGE that
        // same domain option keeps it off.
        assertTrue(blocked("http://nogeneric.test/", new RequestOptions().withOther(), "http://specific.test/x"));
        assertFalse(blocked(PAGE, new RequestOptions().withOther(), "http://specific.test/x"));
    }

    @Test
    public void elementHidingForHost() {
        // news.test gets its own rule and the generic rule with ~other.test, in list order; the
        // generic .ad-banner is reported as an exception instead.
        assertEquals(Arrays.asList(".news-ad", ".x"), manager.getElementHideRules("news.test", "http://news.test/"));
        assertEquals(Collections.singletonList(".ad-banner"), manager.getElementHideExceptions("news.test", "http://news.test/"));
        // On other.test the generic .ad-banner applies, while ~other.test removes .x.
        assertEquals(Collections.singletonList(".ad-banner"), manager.getElementHideRules("other.test", "http://other.test/"));
        // $elemhide drops every rule for the host; $generichide keeps only the host-specific
        // .news-ad; $document on safe.test also drops them all.
        assertTrue(manager.getElementHideRules("nohide.test", "http://nohide.test/").isEmpty());
        assertEquals(Collections.singletonList(".news-ad"), manager.getElementHideRules("nogenhide.test", "http://nogenhide.test/"));
        assertTrue(manager.getElementHideRules("safe.test", "http://safe.test/").isEmpty());
    }

    @Test
    public void parserSlips() {
        // "!" lines are comments and "@@", "|", "||" do not abort the list (the rules after them load)
        assertFalse(blocked("http://page.test/a!b"));
        // Only true if parsing went past the malformed lines that come before this rule in LIST.
        assertTrue(blocked("http://ads.example.com/"));
        // No rule matches a plain page.test URL, so none of the malformed lines was loaded as a
        // rule that matches everything.
        assertFalse(blocked("http://page.test/anything"));
    }

    @Test
    public void serializeRestoreRoundTrip() {
        // Taken while the list is loaded; removing it afterwards proves that deserialize, and not
        // leftover state, brings the rules back.
        byte[] data = manager.serialize();
        manager.removeFilterList("test-list");
        assertFalse(blocked("http://ads.example.com/"));

        manager.deserialize(data);
        // The name, block and exception rules, a regex and element hiding all survive the round
        // trip.
        assertEquals(Collections.singletonList("test-list"), manager.getFilterListNames());
        assertTrue(blocked("http://ads.example.com/"));
        assertFalse(blocked("http://ads.example.com/allowed/x"));
        assertTrue(blocked("http://x.test/regex7"));
        assertEquals(Arrays.asList(".news-ad", ".x"), manager.getElementHideRules("news.test", "http://news.test/"));

        // bad, cut or older data keeps the current set
        manager.deserialize(new byte[]{1, 2, 3});
        // Half of a good snapshot.
        manager.deserialize(Arrays.copyOf(data, data.length / 2));
        byte[] older = data.clone();
        // Zeroes the leading int of a copy of the snapshot.
        ByteBuffer.wrap(older).putInt(0, 0);
        manager.deserialize(older);
        // If any of the three inputs had replaced the loaded set, this rule would be gone.
        assertTrue(blocked("http://ads.example.com/"));
    }

    @Test
    public void regexRulesMatchFromSeveralThreads() throws Exception {
        // A failed assertion inside a worker thread would not fail the test, so workers only count
        // mismatches and the main thread checks the total.
        final AtomicInteger wrong = new AtomicInteger();
        List<Thread> threads = new ArrayList<Thread>();
        for (int t = 0; t < 4; t++) {
            final int id = t;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 5000; i++) {
                        // Hits and misses alternate, offset by the thread id so threads differ at
                        // the same i; for i = 7, "regex7" matches /reGex\d+/, while "path-7/regex"
                        // has no digit after regex.
                        boolean hit = (i + id) % 2 == 0;
                        String url = hit ? "http://x.test/regex" + i : "http://x.test/path-" + i + "/regex";
                        if (blocked(url) != hit) {
                            wrong.incrementAndGet();
                        }
                    }
                }
            });
            threads.add(thread);
            thread.start();
        }
        for (Thread thread : threads) {
            // Joins with a 20-second limit, so a stuck thread cannot hold the test open.
            thread.join(20000);
        }
        assertEquals(0, wrong.get());
    }

    @Test
    public void minerStoreBlocksMinerRequests() {
        // A separate singleton with the same add, block and hiding calls, loaded with a one-rule
        // list.
        MinerFilterManager miner = MinerFilterManager.getInstance();
        miner.addFilterList(new FilterListParser().parse("miner-list", "[Adblock Plus 2.0]\n||coinhive.com^\n"));

        assertTrue(miner.isBlocked(PAGE, new RequestOptions().withScript().withThirdParty(), "https://coinhive.com/lib/c.js", "test"));
        assertFalse(miner.isBlocked(PAGE, new RequestOptions().withScript(), "http://page.test/app.js", "test"));
        // The miner list has no ## rules, so it gives the page no element hiding.
        assertTrue(miner.getElementHideRules("page.test", PAGE).isEmpty());
    }
}
