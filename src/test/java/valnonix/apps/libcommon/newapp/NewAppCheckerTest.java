/*
 * Tests NewAppChecker and NewAppDialog against a local HTTP server that counts requests. /check
 * returns the current reply text, and /moved sends a 302 to /check. The checker's last-check time
 * lives in the NewAppNotification preferences in seconds, and the tests move it back to get past
 * the waiting interval. The check helper runs one check and, only if that time changed, waits for
 * the server hit and drains the main looper until the result is posted. The hit count tells each
 * test whether a request went out.
 */
package valnonix.apps.libcommon.newapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class NewAppCheckerTest
{
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * A reply the checker accepts: the token, a space and an https URL. Some tests swap it for
     * malformed forms.
     */
    private volatile String reply = "deadbeef https://example.com/new.apk";
    private Application app;

    @Before
    public void startServer() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/check", exchange -> {
            hits.incrementAndGet();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/moved", exchange -> {
            hits.incrementAndGet();
            exchange.getResponseHeaders().add("Location", "/check");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the check; when it sends a request, waits (bounded) for its result to be posted. */
    private NewAppChecker check(String path) throws InterruptedException
    {
        // Both snapshots are taken before the check so that its effect can be seen.
        int before = hits.get();
        long lastCheck = lastCheck();
        NewAppChecker checker = new NewAppChecker(app, url(path));
        checker.checkForNewApp();
        // An unchanged last-check time means no request was sent, so there is nothing to wait for.
        if (lastCheck() != lastCheck) {
            long end = System.currentTimeMillis() + 5000;
            while (hits.get() == before && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Up to 15 rounds of 20 ms, each running what the request posted to the main looper,
            // stopping early once a URL is stored.
            for (int i = 0; i < 15 && !checker.hasNewAppUrl(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // Runs anything still posted, including after checks that sent no request.
        shadowOf(Looper.getMainLooper()).idle();
        return checker;
    }

    private long lastCheck()
    {
        return app.getSharedPreferences("NewAppNotification", Context.MODE_PRIVATE)
                .getLong("NEW_APP_LAST_CHECK_TIME_KEY", 0);
    }

    private void rewindLastCheck(long seconds)
    {
        // The time is stored in seconds, so the current time is divided by 1000 before moving
        // back. commit writes synchronously, before the next check reads it.
        app.getSharedPreferences("NewAppNotification", Context.MODE_PRIVATE).edit()
                .putLong("NEW_APP_LAST_CHECK_TIME_KEY", System.currentTimeMillis() / 1000L - seconds).commit();
    }

    @Test
    public void magicReplyStoresUrlAndDialogShowsOnce() throws Exception
    {
        NewAppChecker checker = check("/check");
        assertTrue(checker.hasNewAppUrl());
        assertEquals("https://example.com/new.apk", checker.getNewAppUrl());

        final AtomicInteger accepted = new AtomicInteger();
        NewAppDialog.NewAppDialogListener listener = new NewAppDialog.NewAppDialogListener() {
            @Override
            public void onNewAppDialogShown() { accepted.incrementAndGet(); }

            @Override
            public void onClick(android.content.DialogInterface dialog, int which) { }
        };
        Activity activity = Robolectric.setupActivity(android.support.v7.app.AppCompatActivity.class);
        NewAppDialog.showNewAppDialog(activity, checker, listener);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // A new checker on the same preferences shows no dialog, and the shown callback has fired
        // once in total.
        NewAppDialog.showNewAppDialog(activity, new NewAppChecker(app, url("/check")), listener);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, accepted.get());

        // Once a URL is stored no further check runs, even after the interval.
        rewindLastCheck(300000);
        check("/check");
        // Still one hit: the stored URL stops the check before any request.
        assertEquals(1, hits.get());
    }

    @Test
    public void noDialogWithoutUrl()
    {
        Activity activity = Robolectric.setupActivity(android.support.v7.app.AppCompatActivity.class);
        NewAppDialog.showNewAppDialog(activity, new NewAppChecker(app, url("/check")), null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void badReplyStoresNothingAndNextCheckWaitsSeventyTwoHours() throws Exception
    {
        reply = "cafebabe https://example.com/new.apk";
        assertFalse(check("/check").hasNewAppUrl());
        // The second check falls within the interval, so only one request is made.
        assertFalse(check("/check").hasNewAppUrl());
        assertEquals(1, hits.get());

        reply = "deadbeef";
        // 259190 seconds is ten seconds short of 72 hours (259200), so no request goes out; at
        // exactly 259200 the check runs.
        rewindLastCheck(259190);
        check("/check");
        assertEquals(1, hits.get());
        rewindLastCheck(259200);
        // The token alone, with no URL, stores nothing.
        assertFalse(check("/check").hasNewAppUrl());
        assertEquals(2, hits.get());

        reply = "deadbeef ftp://example.com/new.apk";
        rewindLastCheck(259200);
        // A URL with the ftp scheme is not stored either.
        assertFalse(check("/check").hasNewAppUrl());
        assertEquals(3, hits.get());
    }

    @Test
    public void redirectIsNotFollowed() throws Exception
    {
        assertFalse(check("/moved").hasNewAppUrl());
        // The 302 is not followed: there is one hit, from /moved, and no URL.
        assertEquals(1, hits.get());
    }

    @Test
    public void offlineMakesNoRequest() throws Exception
    {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // With neither wifi nor mobile network info, the checker sends nothing and stores no URL.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        check("/check");
        assertEquals(0, hits.get());
        assertFalse(new NewAppChecker(app, url("/check")).hasNewAppUrl());
    }
}
