/*
 * Tests the ad-block and miner-block facades under Robolectric. Before each test, the rules from
 * FilterManagerTest.LIST are added to the shared FilterManager singleton, and a one-rule
 * coinhive.com list is added to the MinerFilterManager singleton. The ad-block facade reads its
 * on/off switch from an anonymous FilterSettings backed by the adBlockEnabled field, so a test
 * turns blocking off just by assigning that field. Requests are built by request(), which turns
 * header name/value pairs into a WebResourceRequest. tearDown removes the ad list by its name and
 * the white-list entry, so the singletons and the store carry neither into later tests.
 */
package valnonix.apps.vd.adblock;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import valnonix.apps.vd.adblock.filter.support.FilterFileReader;
import valnonix.apps.vd.adblock.filter.support.FilterSettings;
import valnonix.apps.vd.adblock.filter.support.WhiteListProvider;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.filters.FilterManager;
import valnonix.apps.vd.filters.FilterManagerTest;
import valnonix.apps.vd.filters.MinerFilterManager;
import valnonix.apps.vd.storage.filterlist.FilterListParser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The ad-block and miner-block facades as the browser's WebView callbacks call them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdBlockFilterManagerTest {

    private static final String PAGE = "http://page.test/index.html";

    private AdBlockFilterManager adBlock;
    private MinerBlockManager minerBlock;
    /**
     * Read on every isEnabled and isDisabled call rather than copied, so setting it to false
     * inside a test takes effect on the next facade call.
     */
    private boolean adBlockEnabled = true;

    /**
     * The settings classes keep the preferences of the first application a test JVM makes, so
     * the ad-block switch is the test's own and the miner switch stays on.
     */
    @Before
    public void setUp() {
        // Written into the application's own preferences because the miner facade is built with no
        // settings argument, and blocksMinerRequestWhenMinerBlockIsOn needs the switch on.
        MyApplication.getInstance().getPreferences().edit().putBoolean("minerBlockEnable", true).commit();
        // The name "facade-list" is the key that tearDown passes to removeFilterList.
        FilterManager.getInstance().addFilterList(new FilterListParser().parse("facade-list", FilterManagerTest.LIST));
        MinerFilterManager.getInstance().addFilterList(
                new FilterListParser().parse("miner-list", "[Adblock Plus 2.0]\n||coinhive.com^\n"));
        adBlock = new AdBlockFilterManager(FilterManager.getInstance(), new WhiteListProvider(), new FilterFileReader(),
                new FilterSettings() {
                    @Override
                    public boolean isEnabled() {
                        return adBlockEnabled;
                    }

                    @Override
                    public boolean isDisabled() {
                        return !adBlockEnabled;
                    }
                });
        minerBlock = new MinerBlockManager();
    }

    @After
    public void tearDown() {
        FilterManager.getInstance().removeFilterList("facade-list");
        AppDatabase.getWhiteListStore().remove("www.page.test");
    }

    private static WebResourceRequest request(final String url, final boolean mainFrame, final String... headers) {
        final Map<String, String> map = new HashMap<String, String>();
        // Headers are taken two at a time as name then value, and i + 1 < length drops an odd
        // trailing name. For example, ("Accept", "image/webp") gives one entry, while ("Accept")
        // alone gives an empty map.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return map; }
        };
    }

    @Test
    public void blocksAdRequestAndLeavesThePageAlone() {
        assertTrue(adBlock.shouldBlockRequest(request("http://ads.example.com/show.js", false), PAGE));
        assertTrue(adBlock.shouldBlockUrl("http://ads.example.com/banner.png", PAGE));
        assertFalse(adBlock.shouldBlockRequest(request("http://page.test/app.js", false), PAGE));
        // A main-frame request to the ad host is the page itself, so it is not blocked even though
        // a sub-resource on the same host is.
        assertFalse(adBlock.shouldBlockRequest(request("http://ads.example.com/", true), PAGE));
        // A data: URL has no host, so the ad domain appearing in its text does not match.
        assertFalse(adBlock.shouldBlockUrl("data:text/plain,ads.example.com", PAGE));
    }

    @Test
    public void requestTypeAndPartyComeFromTheRequest() {
        // ||cdn.test^$script,third-party
        assertTrue(adBlock.shouldBlockRequest(request("http://cdn.test/lib.js", false), PAGE));
        // The Accept header of image/webp makes the request count as an image, so the script-only
        // rule no longer applies.
        assertFalse(adBlock.shouldBlockRequest(request("http://cdn.test/pic", false, "Accept", "image/webp"), PAGE));
        assertFalse(adBlock.shouldBlockRequest(request("http://cdn.test/lib.js", false), "http://www.cdn.test/"));
        // ||xhr.test^$xmlhttprequest
        assertTrue(adBlock.shouldBlockRequest(request("http://xhr.test/api", false, "X-Requested-With", "XMLHttpRequest"), PAGE));
        // Without the X-Requested-With header, the request is not treated as an XMLHttpRequest, so
        // the rule restricted to that type does not match.
        assertFalse(adBlock.shouldBlockRequest(request("http://xhr.test/api", false), PAGE));
    }

    @Test
    public void whiteListedSiteIsLeftAlone() {
        AppDatabase.getWhiteListStore().add("www.page.test");

        assertFalse(adBlock.shouldBlockUrl("http://ads.example.com/x", PAGE));
        assertFalse(adBlock.shouldBlockUrl("http://ads.example.com/x", "https://m.news.page.test/"));
        assertTrue(adBlock.isExcluded(PAGE));
        assertTrue(adBlock.getElementHidingSelectors(PAGE).isEmpty());
        // A page on a different domain still gets normal blocking.
        assertTrue(adBlock.shouldBlockUrl("http://ads.example.com/x", "http://otherpage.test/"));
    }

    @Test
    public void blocksPopupThatARuleNames() {
        assertTrue(adBlock.isPopupBlocked("http://pop.test/offer", PAGE));
        // A host that only has an ordinary blocking rule is not treated as a popup.
        assertFalse(adBlock.isPopupBlocked("http://ads.example.com/", PAGE));
        assertFalse(adBlock.isPopupBlocked("http://page.test/next", PAGE));
    }

    @Test
    public void hidingSelectorsAndExceptionsForPage() {
        assertEquals(Arrays.asList(".news-ad", ".x"), adBlock.getElementHidingSelectors("http://news.test/a"));
        assertEquals(Collections.singletonList(".ad-banner"), adBlock.getElementHidingExceptionSelectors("http://news.test/a"));
        assertFalse(adBlock.isExcluded("http://news.test/a"));
        // safe.test is excluded by the list's rules, not by the white list.
        assertTrue(adBlock.isExcluded("http://safe.test/"));
    }

    @Test
    public void blocksMinerRequestWhenMinerBlockIsOn() {
        assertTrue(minerBlock.shouldBlockUrl("https://coinhive.com/lib/c.js", PAGE));
        assertTrue(minerBlock.shouldBlockRequest(request("https://coinhive.com/lib/c.js", false), PAGE));
        // The miner facade matches only the miner list, so the ad host passes.
        assertFalse(minerBlock.shouldBlockUrl("http://ads.example.com/x", PAGE));
    }

    @Test
    public void settingTurnsAdBlockOff() {
        adBlockEnabled = false;
        assertFalse(adBlock.shouldBlockUrl("http://ads.example.com/x", PAGE));
        assertFalse(adBlock.isPopupBlocked("http://pop.test/offer", PAGE));
        // With the switch off, every page reports as excluded.
        assertTrue(adBlock.isExcluded("http://news.test/a"));
    }
}
