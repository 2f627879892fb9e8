/*
 * Drives filter-list subscriptions end to end against an HttpServer on 127.0.0.1. The server
 * serves a valid list, a list carrying a Redirect header, an HTML page and a 404. setUp starts a
 * fresh process state, empties the filter store, turns ad blocking on and sets the update policy
 * to MANUAL. Each handler counts hits per path in the requests map, and tests read these counts
 * through count() to prove how many fetches took place. Background work started by
 * AdBlockFilterManager is awaited with drain(), and restart() stands in for a new process in the
 * start-up and persistence tests.
 */
package valnonix.apps.vd.adblock.filter;

import valnonix.apps.vd.TestProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.adblock.FilterSubscription;
import valnonix.apps.vd.adblock.monitor.AdBlockErrors;
import valnonix.apps.vd.adblock.monitor.AdBlockErrorMonitor;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.filters.FilterManager;

/**
 * Subscriptions against a loopback server; restart() drops the open database and the filter
 * store, as a new process would. The default EasyList row is dropped so nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterLoaderTest {
    /**
     * The header lines feed the stored record: the Title matches the name "Small", the Homepage
     * becomes the attribution, and "2 days" becomes a TTL of 2 * 24 * 60 * 60 = 172800 seconds.
     */
    private static final String LIST = "[Adblock Plus 2.0]\n! Title: Small\n! Homepage: https://small.example\n"
            + "! Expires: 2 days\n||ads.example^\n";

    private HttpServer server;
    private String base;
    /**
     * A concurrent map, because handlers run on the server's threads while the test thread reads
     * the counts.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        for (FilterSubscription record : AppDatabase.getFilterStore().getAll()) {
            AppDatabase.getFilterStore().removeSubscription(record);
        }
        prefs().edit().putBoolean("adBlockEnable", true).commit();
        policy("MANUAL");

        // Port 0 lets the system pick a free port, which base then reads back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/small.txt", 200, LIST);
        // The body names small.txt as the list's new location, so the loader should follow it
        // instead of keeping moved.example.
        serve("/moved.txt", 200, "[Adblock Plus 2.0]\n! Redirect: " + base + "/small.txt\n||moved.example^\n");
        serve("/page.html", 200, "<html><body>No list</body></html>");
        serve("/missing.txt", 404, "Not Found");
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void subscribingStoresTheListWithItsMetadataAndBlocksItsAds() throws Exception {
        AdBlockFilterManager manager = new AdBlockFilterManager();
        manager.addFilterList("Small", base + "/small.txt");
        drain();

        FilterSubscription record = find(base + "/small.txt");
        assertEquals("Small", record.getName());
        assertEquals("https://small.example", record.getAttribution());
        assertEquals(2 * 24 * 60 * 60, record.getTtl());
        assertFalse(record.isExpired());
        assertTrue(record.getCachedText().contains("||ads.example^"));
        assertTrue(manager.shouldBlockUrl("https://ads.example/banner.js", "https://news.example/"));
        assertFalse(manager.shouldBlockUrl("https://news.example/logo.png", "https://news.example/"));

        // Subscribing the same URL under another name makes no new fetch and no second record, so
        // the hit count stays 1 and the store holds one row.
        manager.addFilterList("Small again", base + "/small.txt");
        drain();
        assertEquals(1, count("/small.txt"));
        assertEquals(1, AppDatabase.getFilterStore().getAll().size());
    }

    @Test
    public void aListThatCannotBeFetchedOrIsNoListIsDroppedAndReported() throws Exception {
        final List<Intent> errors = Collections.synchronizedList(new ArrayList<Intent>());
        AdBlockErrorMonitor monitor = new AdBlockErrorMonitor(MyApplication.getInstance(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        });
        // Started before the subscriptions so that all three failures are caught.
        monitor.start();

        new AdBlockFilterManager().addFilterList("Gone", base + "/missing.txt");
        new AdBlockFilterManager().addFilterList("Page", base + "/page.html");
        // Port 1 on loopback is not the test server's port, so this fetch fails at the connection
        // rather than with an HTTP status.
        new AdBlockFilterManager().addFilterList("Closed", "http://127.0.0.1:1/list.txt");
        drain();
        // Idling the main looper delivers the queued broadcasts before the monitor is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        monitor.stop();

        assertTrue(AppDatabase.getFilterStore().getAll().isEmpty());
        // One error per failed subscription, arriving in the order the subscriptions were made.
        assertEquals(3, errors.size());
        assertEquals(base + "/missing.txt", AdBlockErrors.getLocation(errors.get(0)));
        assertEquals(base + "/page.html", AdBlockErrors.getLocation(errors.get(1)));
        assertEquals("http://127.0.0.1:1/list.txt", AdBlockErrors.getLocation(errors.get(2)));
        assertTrue(AdBlockErrors.isKnownError(AdBlockErrors.getError(errors.get(0))));
    }

    @Test
    public void aMovedListIsFetchedFromItsNewLocation() throws Exception {
        new AdBlockFilterManager().addFilterList("Moved", base + "/moved.txt");
        drain();

        // The record is stored under the Redirect target only, and the moved body's own rule for
        // moved.example is not applied.
        assertNull(find(base + "/moved.txt"));
        assertNotNull(find(base + "/small.txt"));
        AdBlockFilterManager manager = new AdBlockFilterManager();
        assertTrue(manager.shouldBlockUrl("https://ads.example/a.js", "https://news.example/"));
        assertFalse(manager.shouldBlockUrl("https://moved.example/a.js", "https://news.example/"));
    }

    @Test
    public void anExpiredListIsFetchedAtStartOnlyWhenThePolicyAndConnectionAllow() throws Exception {
        new AdBlockFilterManager().addFilterList("Small", base + "/small.txt");
        drain();
        // An expire time of 0 marks the record as expired, so start() has a reason to fetch it.
        AppDatabase.getFilterStore().updateExpireTime(find(base + "/small.txt"), 0);

        // Robolectric's default network: mobile connected, Wi-Fi not.
        String[] policies = {"MANUAL", "AUTOMATIC_ONLY_WIFI", "AUTOMATIC_ANY"};
        // The expected values are running totals, because the counter is never reset. MANUAL and
        // AUTOMATIC_ONLY_WIFI, with Wi-Fi off, leave the count at 1 from the subscription, and
        // AUTOMATIC_ANY fetches once more to reach 2.
        int[] fetched = {1, 1, 2};
        for (int i = 0; i < policies.length; i++) {
            policy(policies[i]);
            restart();
            new AdBlockFilterManager().start();
            drain();
            assertEquals(policies[i], fetched[i], count("/small.txt"));
            // Blocking holds even when no fetch happens, so an expired list is still applied from
            // its cached text after a restart.
            assertTrue(policies[i], new AdBlockFilterManager().shouldBlockUrl("https://ads.example/a.js", "https://news.example/"));
        }
        // The AUTOMATIC_ANY fetch renewed the expiry time.
        assertFalse(find(base + "/small.txt").isExpired());
    }

    @Test
    public void anUpdateFetchesEveryListAndARemovedListStaysGoneAfterARestart() throws Exception {
        AdBlockFilterManager manager = new AdBlockFilterManager();
        manager.addFilterList("Small", base + "/small.txt");
        drain();
        manager.update();
        drain();
        // The subscription fetched once and update() fetched once more, giving 2.
        assertEquals(2, count("/small.txt"));

        FilterSubscription record = find(base + "/small.txt");
        manager.removeFilterLists(Collections.singletonList(record));
        drain();
        assertTrue(AppDatabase.getFilterStore().getAll().isEmpty());
        // Removal deletes the cached copy on disk as well as the store row.
        assertFalse(record.existsOnDisk());
        assertFalse(manager.shouldBlockUrl("https://ads.example/a.js", "https://news.example/"));

        restart();
        new AdBlockFilterManager().start();
        drain();
        // After a restart, start() does not bring back the removed list.
        assertFalse(FilterManager.getInstance().hasFilterLists());
    }

    private FilterSubscription find(String location) {
        for (FilterSubscription record : AppDatabase.getFilterStore().getAll()) {
            if (record.getUrl().equals(location)) {
                return record;
            }
        }
        // Returns null when no record has this URL, which is how the redirect test shows that the
        // old location was not kept.
        return null;
    }

    private int count(String path) {
        AtomicInteger counter = requests.get(path);
        // Zero for a path the server has never been asked for.
        return counter == null ? 0 : counter.get();
    }

    private void serve(final String path, final int status, final String body) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // putIfAbsent followed by get makes two first requests racing on the same path
                // share one counter.
                requests.putIfAbsent(path, new AtomicInteger());
                requests.get(path).incrementAndGet();
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The exact body length is sent up front, so no chunked encoding is used.
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    private static void drain() throws Exception {
        TestProcess.drain();
    }

    private static void restart() throws Exception {
        TestProcess.restart();
    }

    /**
     * The value is stored as a plain string under adBlockFilterListUpdatePolicy, the key the tests
     * switch between MANUAL, AUTOMATIC_ONLY_WIFI and AUTOMATIC_ANY.
     */
    private static void policy(String value) {
        prefs().edit().putString("adBlockFilterListUpdatePolicy", value).commit();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }
}
