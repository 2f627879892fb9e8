/*
 * Each test starts with TestProcess.freshStart, points the download directory at a temporary
 * folder and gives that folder free space through ShadowStatFs. Downloads are seeded straight into
 * AppDatabase. Results are read from the stored rows, the library PinLockManager, a JVM property
 * and log lines under VD_ tags.
 */
package valnonix.apps.vd.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;

/**
 * The application as the manifest names it: its start-up and its foreground/background hooks.
 */
@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MyApplication app;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        // Registers 1000000 blocks as total, free and available for the folder, so any free-space
        // check on it finds room.
        ShadowStatFs.registerStats(folder.getRoot(), 1000000, 1000000, 1000000);
    }

    @After
    public void tearDown() {
        // Resets the app's own pin session after every test; this is the app's PinLockManager, not
        // the library class imported above.
        valnonix.apps.vd.pinlock.PinLockManager.resetPinSession();
    }

    /**
     * Stores a row for clip.bin in the temporary folder with the given status and error code; the
     * id passed is 0, and callers read the row back through the returned item's id.
     */
    private DownloadItem addDownload(String url, int status, int errorCode) {
        DownloadItem item = new DownloadItem(0, "clip.bin", url, new File(folder.getRoot(), "clip.bin").getAbsolutePath(), false);
        item.setStatus(status);
        item.setErrorCode(errorCode);
        AppDatabase.downloads().add(item);
        return item;
    }

    /**
     * True when any log line captured by ShadowLog under a tag starting with VD_ contains the
     * text.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("VD_") && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theStartUpSetsUpTheLibraryRequeuesLeftDownloadsAndStartsThePinLockWhenEnabled() throws Exception {
        // The library's AppContext must hand out the same default preferences object that the
        // support PreferenceManager returns for the app.
        assertSame(PreferenceManager.getDefaultSharedPreferences(app), AppContext.getPreferences());
        assertFalse(PinLockManager.getInstance().isInitialized());
        // A download the last process left running; in a new process the controller is not set up.
        DownloadItem left = addDownload("http://127.0.0.1:9/clip.bin", 2, 0);
        // Sets DownloadController's static initialized flag to false by reflection, so onCreate
        // meets the controller as a new process would.
        Field initialized = DownloadController.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Pin lock is enabled before onCreate, so start-up is expected to initialize the library
        // PinLockManager.
        AppContext.getPreferences().edit().putBoolean("pinLockEnable", true).commit();

        app.onCreate();

        // Queued again; Robolectric has no Wi-Fi, the default network rule.
        DownloadItem item = AppDatabase.downloads().get(left.getId());
        assertEquals(16, item.getStatus());
        assertEquals(DownloadController.WAITING_FOR_NETWORK, item.getErrorCode());
        assertTrue(PinLockManager.getInstance().isInitialized());
        assertEquals("false", System.getProperty("http.keepAlive"));
    }

    @Test
    public void comingToTheForegroundResumesTimersAndDownloadsAndLeavingPausesTimers() throws Exception {
        // A local server on a free port serves a 3-byte body for clip.bin, so the download can
        // finish without outside network access.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write(new byte[]{4, 5, 6});
                exchange.close();
            }
        });
        server.start();
        try {
            final DownloadItem item = addDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.bin",
                    16, DownloadController.WAITING_FOR_NETWORK);
            // The ANY setting lets the download use a network other than Wi-Fi; the first check
            // confirms the timers were not resumed before any activity exists.
            AppContext.getPreferences().edit().putString("downloadInterface", "ANY").commit();
            assertFalse(logged("WebView.resumeTimers"));

            // setup creates, starts and resumes the activity, which is what brings the app to the
            // foreground here.
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
            assertTrue(app.isInForeground());
            assertTrue(logged("WebView.resumeTimers"));
            // Polls through TestProcess.waitFor until the row's status reads 8; the length check
            // then confirms all 3 bytes were written.
            assertTrue(TestProcess.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AppDatabase.downloads().get(item.getId()).getStatus() == 8;
                }
            }));
            assertEquals(3, new File(folder.getRoot(), "clip.bin").length());

            // Pausing and stopping the only activity takes the app to the background, where timers
            // are expected to pause.
            screen.pause().stop();
            assertFalse(app.isInForeground());
            assertTrue(logged("WebView.pauseTimers"));
        } finally {
            server.stop(0);
        }
    }
}
