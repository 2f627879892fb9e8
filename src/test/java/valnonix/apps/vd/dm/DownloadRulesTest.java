/*
 * Runs DownloadController end to end against a local HTTP server, with Wi-Fi, mobile data and
 * battery faked through Robolectric shadows and broadcasts. setUp serves three kinds of path:
 * fixed bytes, a 404, and a slow path that stalls halfway until the gate latch opens. It then sets
 * mobile-only data and a full battery before init, so the controller starts from that state. Each
 * test adds downloads, changes the faked state, and either sends a broadcast or starts
 * OnConnectionAvailableJob itself. It then polls the item list until the expected status appears.
 * Finished files are compared byte for byte with BODY.
 */
package valnonix.apps.vd.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dm.job.OnConnectionAvailableJob;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helper.ConnectionUtil;

/**
 * The download rules through Robolectric's connectivity, battery and job-scheduler state, with the
 * real broadcasts reaching the receivers the controller registers.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {
    /**
     * 64 KiB payload shared by every path the server serves.
     */
    private static final byte[] BODY = new byte[64 * 1024];

    static {
        // Filled with a varying pattern, so a saved file with shifted, missing or repeated chunks
        // fails the array comparison.
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 31 + 5);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test instance per test, so each test gets its own controller, latch and
     * URL counter.
     */
    private final DownloadController controller = new DownloadController();
    private HttpServer server;
    private String base;
    private Application app;
    private SharedPreferences prefs;
    private JobScheduler scheduler;
    /**
     * Counter appended to each URL by url(), starting from 1.
     */
    private int next;
    /**
     * Opened once, by aRunningDownloadWaitsWhenWifiGoes or by tearDown, to let a stalled /slow
     * handler end its response.
     */
    private final CountDownLatch gate = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Called before any preferences or settings are read or set below.
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
        prefs = AppContext.getPreferences();
        scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        // Registers block count, free blocks and available blocks of 1000000 for the download
        // root, so space queries on it report ample room.
        ShadowStatFs.registerStats(folder.getRoot(), 1000000, 1000000, 1000000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets a /slow handler blocked on the gate sit on its own thread without
        // holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    // Half the body, then the line drops once the test opens the gate.
                    exchange.sendResponseHeaders(200, BODY.length);
                    exchange.getResponseBody().write(BODY, 0, BODY.length / 2);
                    exchange.getResponseBody().flush();
                    try {
                        // The wait is bounded at 10 s, so a test that never opens the gate cannot
                        // keep the handler thread forever.
                        gate.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                    exchange.close();
                    return;
                }
                boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
                // A 404 is sent with length -1, which means no body. Any other path announces the
                // full 64 KiB, even for HEAD, so a size probe sees the length without receiving
                // bytes.
                exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : BODY.length);
                if (!missing && !"HEAD".equals(exchange.getRequestMethod())) {
                    OutputStream out = exchange.getResponseBody();
                    out.write(BODY);
                    out.close();
                }
                exchange.close();
            }
        });
        server.start();
        // Port 0 lets the system pick a free port, which is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Mobile-only data and a full, unplugged battery are set before init, so the controller's
        // first checks see this state.
        setWifi(false);
        setBattery(100, 0);
        controller.init();
    }

    @After
    public void tearDown() {
        // Opens the gate so any /slow handler still waiting returns at once instead of after its
        // 10 s timeout.
        gate.countDown();
        server.stop(0);
    }

    @Test
    public void waitsForWifiThenRunsWhenTheJobOrTheConnectivityChangeSaysItIsBack() throws Exception {
        // Wi-Fi only (the default) while only mobile data is up.
        String first = url("/file.bin");
        controller.addDownload(first);
        assertTrue(find(first).isWaitingForNetwork());
        // Because the default allows Wi-Fi only, the pending job is scheduled to require an
        // unmetered network.
        JobInfo job = scheduler.getPendingJob(OnConnectionAvailableJob.getJobId());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        setWifi(true);
        // The job is started directly, as the scheduler would start it. idle() then lets the
        // posted work run, and the shadow confirms the service reported the job finished.
        OnConnectionAvailableJob service = Robolectric.setupService(OnConnectionAvailableJob.class);
        service.onStartJob(params(OnConnectionAvailableJob.getJobId()));
        idle();
        assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
        assertDownloaded(awaitStatus(first, 8));

        // The second half checks that a connectivity broadcast alone, with no job run, also
        // resumes a waiting download.
        setWifi(false);
        String second = url("/file.bin");
        controller.addDownload(second);
        assertTrue(find(second).isWaitingForNetwork());
        setWifi(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertDownloaded(awaitStatus(second, 8));
    }

    @Test
    public void wifiAloneIsOnlineButNoMobileConnection() throws Exception {
        setWifi(true);
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no mobile network info and the "ANY" interface setting, Wi-Fi alone makes the
        // device online and downloads allowed.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        prefs.edit().putString("downloadInterface", "ANY").commit();

        assertTrue(ConnectionUtil.isOnline());
        assertFalse(ConnectionUtil.isMobileConnected());
        assertTrue(ConnectionUtil.isDownloadAllowed());
    }

    @Test
    public void aRunningDownloadWaitsWhenWifiGoes() throws Exception {
        setWifi(true);
        String url = url("/slow.bin");
        controller.addDownload(url);
        // Status 2 is reached while the /slow response is still half sent and blocked on the gate.
        awaitStatus(url, 2);

        setWifi(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The gate opens only after the controller has handled the Wi-Fi drop, so the connection
        // ends while offline. The item should end at 16, flagged as waiting for network, with a
        // job pending again.
        gate.countDown();
        assertTrue(awaitStatus(url, 16).isWaitingForNetwork());
        assertNotNull(scheduler.getPendingJob(OnConnectionAvailableJob.getJobId()));
    }

    @Test
    public void waitsOnALowUnpluggedBatteryUntilTheChargerIsPlugged() throws Exception {
        // Level 10 out of scale 100 is 10%, below the threshold of 30. The interface is set to
        // "ANY" so the network does not hold the download back.
        prefs.edit().putString("downloadInterface", "ANY").putString("downloadBatteryThreshold", "30").commit();
        setBattery(10, 0);
        String url = url("/file.bin");
        controller.addDownload(url);
        assertTrue(find(url).isWaitingForBattery());
        // Job id 1 is the job this test expects, and it is set to require charging.
        assertTrue(scheduler.getPendingJob(1).isRequireCharging());

        // Only the plugged extra changes and the level stays at 10, so plugging in alone must lift
        // the wait.
        setBattery(10, BatteryManager.BATTERY_PLUGGED_AC);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertDownloaded(awaitStatus(url, 8));
    }

    @Test
    public void notificationsFollowTheSettings() throws Exception {
        prefs.edit().putString("downloadInterface", "ANY").putBoolean("downloadVibrateOnFinish", true).commit();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(true);
        // The end broadcasts go out after the notifications.
        final List<String> ends = Collections.synchronizedList(new ArrayList<String>());
        IntentFilter filter = new IntentFilter(DownloadBroadcasts.ACTION_DOWNLOAD_FINISHED);
        filter.addAction(DownloadBroadcasts.ACTION_ERROR);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent.getAction());
            }
        }, filter);

        String done = url("/file.bin");
        controller.addDownload(done);
        String missing = url("/missing.bin");
        controller.addDownload(missing);
        awaitEnds(ends, 2);
        DownloadItem finished = find(done);
        DownloadItem failed = find(missing);
        assertEquals(8, finished.getStatus());
        assertEquals(16, failed.getStatus());

        // Finish and error notifications use id 1000 plus the item id. Tapping one opens
        // MasterActivity with the download view as its start view, and the finish vibrates for 500
        // ms.
        Notification shown = notifications.getNotification(1000 + (int) finished.getId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("valnonix.apps.vd.activity.MasterActivity", tap.getComponent().getClassName());
        assertEquals("SHOW_DOWNLOAD_VIEW_PARAM", tap.getStringExtra("APP_START_VIEW"));
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
        assertNotNull(notifications.getNotification(1000 + (int) failed.getId()));
        // Nothing runs now, so the progress notification is gone.
        assertNull(notifications.getNotification(1));

        // Both notification settings are turned off and applied before the next downloads start.
        // awaitEnds then waits for 4, since the list still holds the first two end broadcasts.
        prefs.edit().putBoolean("downloadShowFinishNotification", false).putBoolean("downloadShowErrorNotification", false).commit();
        controller.applyNotificationSettings();
        String quiet = url("/file.bin");
        controller.addDownload(quiet);
        String quietMissing = url("/missing.bin");
        controller.addDownload(quietMissing);
        awaitEnds(ends, 4);
        assertNull(notifications.getNotification(1000 + (int) find(quiet).getId()));
        assertNull(notifications.getNotification(1000 + (int) find(quietMissing).getId()));
    }

    private String url(String path) {
        // For example, the first call gives base + "/file.bin?n=1". The server matches on the path
        // only, but each item gets a distinct URL, so find() can tell repeated paths apart.
        return base + path + "?n=" + (++next);
    }

    private void setWifi(boolean up) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are state, type, subtype 0, available true, and connected equal to up.
        // Mobile data is always left connected, so only the Wi-Fi-only rule can block downloads.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, up));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
    }

    private void setBattery(int level, int plugged) {
        // A scale of 100 makes the level a percentage. The broadcast is sticky so it stays the
        // current battery state for later lookups of this action, and idle() delivers it to
        // receivers already registered.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        idle();
    }

    private static JobParameters params(int jobId) {
        // Builds parameters carrying only the given job id, with empty extras and nulls or false
        // elsewhere, which is enough for calling onStartJob directly.
        return new JobParameters(null, null, jobId, new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including broadcast deliveries and posted
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadItem find(String url) {
        // Idling first makes anything queued on the main thread run before the list is scanned.
        // The method returns null when no item has the URL.
        idle();
        for (DownloadItem item : controller.getDownloads()) {
            if (url.equals(item.getUrl())) {
                return item;
            }
        }
        return null;
    }

    private DownloadItem awaitStatus(String url, int status) throws InterruptedException {
        // Downloads run on other threads, so this polls in real time, every 20 ms for up to 10 s,
        // and then asserts the status.
        long deadline = System.currentTimeMillis() + 10000;
        DownloadItem item = find(url);
        while ((item == null || item.getStatus() != status) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            item = find(url);
        }
        assertEquals(status, item.getStatus());
        return item;
    }

    private static void awaitEnds(List<String> ends, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ends.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            // Broadcasts reach the receiver through the main looper, so each poll idles it.
            idle();
        }
        assertEquals(count, ends.size());
    }

    private static void assertDownloaded(DownloadItem item) throws IOException {
        // The whole file at the item's path must equal BODY.
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.getFilePath()).toPath()));
    }
}
