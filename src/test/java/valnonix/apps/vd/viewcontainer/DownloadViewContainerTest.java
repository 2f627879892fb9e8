/*
 * Each test starts from TestProcess.freshStart with a temporary download root, fixed StatFs
 * figures, mounted storage, the ANY download interface, an empty downloads table, a loopback
 * HttpServer and a fresh AppCompatActivity. start() then builds a DownloadViewContainer, runs
 * prepare, start and resume, and idles the main looper. Downloads are queued through a
 * DownloadController and polled in the database with awaitStatus and awaitBytes; rows are found by
 * laying out the list and matching the name text. Two latches hold the streaming handlers mid-body
 * so a test can look at a download while it runs. tearDown undoes as much of the container
 * lifecycle as ran, cancels every stored download and opens both latches.
 */
package valnonix.apps.vd.viewcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.DownloadBroadcasts;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helper.SizeFormatter;
import valnonix.apps.vd.viewcontainer.internal.adapter.DownloadAdapter;

/**
 * The Downloads screen in an activity, its downloads run by the controller against a loopback
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadViewContainerTest {
    /**
     * 3 MiB, far more than the 64 KB that /big.bin sends of a part before waiting on bigGate.
     */
    private static final byte[] BIG = new byte[3 * 1024 * 1024];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Holds /open.bin after its first 2000 bytes; opened only by tearDown.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Holds each /big.bin part after 64 KB until the test opens it, after clicking pause.
     */
    private final CountDownLatch bigGate = new CountDownLatch(1);
    /**
     * Counts requests to /missing.bin, so the restart check can see a second request arrive.
     */
    private final AtomicInteger missingHits = new AtomicInteger();
    private final DownloadController controller = new DownloadController();
    private ActivityController<AppCompatActivity> activityController;
    private AppCompatActivity activity;
    private DownloadViewContainer container;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        // Gives StatFs queries on the download root fixed figures.
        ShadowStatFs.registerStats(folder.getRoot(), 100000, 50000, 50000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set for each test, because bannersShowInTurnAndOpenTheirSettings writes ONLY_WIFI to the
        // same preferences.
        setDownloadInterface("ANY");
        // Empties the table, so each list starts with only what the test adds.
        for (DownloadItem left : AppDatabase.downloads().getAll()) {
            AppDatabase.downloads().remove(left.getId());
        }

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor the server runs handlers on its own dispatcher thread, so one
        // handler blocked on a latch would stall every other request; the cached pool gives each
        // one a thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/done.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, 200, new byte[4000], 0, 4000);
            }
        });
        server.createContext("/missing.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                missingHits.incrementAndGet();
                send(exchange, 404, new byte[9], 0, 9);
            }
        });
        // no length: 2000 bytes in two steps, then the rest when the test opens the gate
        server.createContext("/open.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Length 0 makes HttpServer send a chunked body with no Content-Length, so the
                // client cannot know the size.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[1000]);
                    out.flush();
                    // The 300 ms gap between the two 1000-byte chunks makes progress arrive in
                    // steps.
                    sleep(300);
                    out.write(new byte[1000]);
                    out.flush();
                    await(gate);
                    out.write(new byte[1000]);
                } catch (IOException hungUp) {
                    // a stopped download hangs up
                }
            }
        });
        // each part stops after 64 KB until the test opens its gate
        server.createContext("/big.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // With no Range header the whole body goes out at once with 200.
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    send(exchange, 200, BIG, 0, BIG.length);
                    return;
                }
                // substring(6) skips "bytes=", and an open range uses the last byte as its end:
                // "bytes=1048576-" gives from 1048576 and to 3145727.
                String[] bounds = range.substring(6).split("-");
                int from = Integer.parseInt(bounds[0]);
                int to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : BIG.length - 1;
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + BIG.length);
                // 206 with the exact part length, and Content-Range naming the full size.
                exchange.sendResponseHeaders(206, to - from + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Writes in 16 KB steps. Steps at offsets 0, 16384, 32768 and 49152 go at
                    // once; from 65536 on, each step first waits on bigGate, which returns at once
                    // after it opens.
                    for (int at = from; at <= to; at += 16384) {
                        if (at - from >= 65536) {
                            await(bigGate);
                        }
                        out.write(BIG, at, Math.min(16384, to - at + 1));
                    }
                } catch (IOException hungUp) {
                    // a paused part hangs up
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        activityController = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = activityController.get();
    }

    @After
    public void tearDown() {
        // Pauses and stops only as far as the container got, since some tests stop it themselves
        // and some never build it.
        if (container != null && container.isResumed()) {
            container.pause();
        }
        if (container != null && container.isStarted()) {
            container.stop();
        }
        // Cancels every stored download so no transfer runs into the next test.
        for (DownloadItem left : AppDatabase.downloads().getAll()) {
            controller.cancel(left);
        }
        // Opens both gates so no handler thread stays blocked on them.
        gate.countDown();
        bigGate.countDown();
        server.stop(0);
        activityController.destroy();
    }

    @Test
    public void listsEachDownloadWithItsStatusProgressAndColour() throws Exception {
        // Three downloads that end differently: done.bin finishes, missing.bin gets a 404, and
        // open.bin stays open behind gate.
        controller.addDownload(base + "/done.bin");
        controller.addDownload(base + "/open.bin");
        controller.addDownload(base + "/missing.bin");
        // The view is built only after the stored states settle, so its first load already shows
        // them.
        awaitStatus("done.bin", 8);
        awaitStatus("missing.bin", 16);
        // 2000 is all that /open.bin sends before gate, so the row is read while that download is
        // still open.
        awaitBytes("open.bin", 2000);
        start();

        View done = row("done.bin");
        assertEquals(activity.getString(R.string.downloadSuccessful), text(done, R.id.status));
        ProgressBar doneBar = done.findViewById(R.id.progressBar);
        assertFalse(doneBar.isIndeterminate());
        assertTrue(doneBar.getMax() > 0);
        // A finished row shows a full determinate bar, the finished tint, and neither pause nor
        // resume.
        assertEquals(doneBar.getMax(), doneBar.getProgress());
        assertEquals(tint(R.color.downloadFinishedColor), colour(done));
        assertEquals(View.GONE, done.findViewById(R.id.pauseButton).getVisibility());
        assertEquals(View.GONE, done.findViewById(R.id.resumeButton).getVisibility());

        // size unknown while it runs: bytes so far, an indeterminate bar, pause offered
        View open = row("open.bin");
        assertEquals(SizeFormatter.formatSizeShort(2000), text(open, R.id.status));
        assertTrue(((ProgressBar) open.findViewById(R.id.progressBar)).isIndeterminate());
        assertEquals(tint(R.color.downloadRunningColor), colour(open));
        assertEquals(View.VISIBLE, open.findViewById(R.id.pauseButton).getVisibility());

        View missing = row("missing.bin");
        // The reason after the separator is not checked here.
        assertTrue(text(missing, R.id.status).startsWith(activity.getString(R.string.downloadFailed) + " - "));
        assertEquals(tint(R.color.downloadErrorColor), colour(missing));
        // A failed row offers both restart and resume.
        assertEquals(View.VISIBLE, missing.findViewById(R.id.restartButton).getVisibility());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.resumeButton).getVisibility());
        // With rows present the empty view is hidden.
        assertEquals(View.GONE, container.getView().findViewById(R.id.downloadEmptyView).getVisibility());
    }

    @Test
    public void anEncryptedListsRowReadsItsFailure() throws Exception {
        // An AES-128 key tag before the only segment.
        byte[] list = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes(StandardCharsets.UTF_8);
        server.createContext("/keyed.m3u8", exchange -> send(exchange, 200, list, 0, list.length));
        controller.addDownload(base + "/keyed.m3u8");
        // The download is expected to end with stored status 16. Its row then shows the failure
        // prefix followed by the unsupported-format message.
        awaitStatus("keyed.m3u8", 16);
        start();

        assertEquals(activity.getString(R.string.downloadFailed) + " - " + activity.getString(R.string.downloadUnsupportedM3U8FormatErrorMsg),
                text(row("keyed.m3u8"), R.id.status));
    }

    @Test
    public void rowButtonsPauseResumeRestartAndCancelAndFailedAnswersShowAToast() throws Exception {
        // two at a time (the default): the failing one waits for a free slot
        controller.addDownload(base + "/big.bin");
        controller.addDownload(base + "/open.bin");
        controller.addDownload(base + "/missing.bin");
        // Status 2 is the one open.bin keeps while it runs; the handler holds big.bin's part at 64
        // KB, so the pause click lands mid-transfer.
        awaitStatus("big.bin", 2);
        awaitBytes("open.bin", 2000);
        start();

        // Pauses while the part is held, then opens bigGate so its handler can go on.
        row("big.bin").findViewById(R.id.pauseButton).performClick();
        bigGate.countDown();
        awaitStatus("big.bin", 4);
        View big = row("big.bin");
        assertEquals(activity.getString(R.string.downloadPaused), text(big, R.id.status));
        assertEquals(View.VISIBLE, big.findViewById(R.id.resumeButton).getVisibility());
        awaitStatus("missing.bin", 16);
        // Resumes once missing.bin has failed; with bigGate open, big.bin runs to status 8.
        row("big.bin").findViewById(R.id.resumeButton).performClick();
        awaitStatus("big.bin", 8);

        // a download in one part cannot be paused
        row("open.bin").findViewById(R.id.pauseButton).performClick();
        // The answer arrives as a toast only after the looper runs; the download keeps status 2.
        idle();
        assertEquals(activity.getString(R.string.downloadPauseNotSupported), ShadowToast.getTextOfLatestToast());
        assertEquals(2, item("open.bin").getStatus());

        // Restart must send a fresh request, seen as a second hit on /missing.bin. It is polled
        // for up to 10 seconds because the request comes from another thread.
        row("missing.bin").findViewById(R.id.restartButton).performClick();
        long deadline = System.currentTimeMillis() + 10000;
        while (missingHits.get() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(2, missingHits.get());
        awaitStatus("missing.bin", 16);

        // The row disappears once the list reloads after the cancel.
        row("open.bin").findViewById(R.id.cancelButton).performClick();
        idle();
        assertNull(row("open.bin"));

        // the row still shows a download that is gone by the time its resume is asked
        View stale = row("missing.bin");
        controller.cancel(item("missing.bin"));
        stale.findViewById(R.id.resumeButton).performClick();
        idle();
        assertEquals(activity.getString(R.string.downloadResumeFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addButtonOpensTheDialogWithTheClipboardsWebAddressOnly() {
        start();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        View add = container.getView().findViewById(R.id.downloadAddButton);

        // A web address on the clipboard fills the url field; plain text leaves it empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", base + "/done.bin"));
        add.performClick();
        idle();
        assertEquals(base + "/done.bin", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.url)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "not a link"));
        add.performClick();
        idle();
        assertEquals("", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.url)).getText().toString());
    }

    @Test
    public void bannersShowInTurnAndOpenTheirSettings() {
        // A stored failure with error code 2004, with no mobile or Wi-Fi network, brings up the
        // no-connection banner.
        DownloadItem waiting = seed(1001, "wait.bin", 16, 2004);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        start();

        TextView error = message(R.id.errorMessageContainer);
        assertEquals(activity.getString(R.string.noConnectionMsg), error.getText().toString());
        // The no-connection banner opens the system settings.
        error.performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // mobile data is back, but downloads are for Wi-Fi only
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Written after start, so the banner picks up the change on the next reload.
        setDownloadInterface("ONLY_WIFI");
        idle();
        assertEquals(activity.getString(R.string.noDownloadConnectionMsg), error.getText().toString());
        error.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Only the error code changes; on the next reload the banner switches to the battery
        // message, which also opens SettingsActivity.
        waiting.setErrorCode(2005);
        AppDatabase.downloads().update(waiting);
        idle();
        assertEquals(activity.getString(R.string.batteryLowMsg), error.getText().toString());
        error.performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // battery optimization is on (Robolectric's default): the warning, dismissed for good
        TextView power = message(R.id.messageContainer);
        assertEquals(activity.getString(R.string.powerSavingOnMsg), power.getText().toString());
        container.getView().findViewById(R.id.messageContainer).findViewById(R.id.cancelButton).performClick();
        assertFalse(AppSettings.isShowPowerSavingMsg());
        assertFalse(power.isShown());
    }

    /**
     * A pause and a resume without a stop (a dialog, multi-window) kept neither the timer nor the
     * receivers, and the next pause threw on unregistering.
     */
    @Test
    public void aPauseAndResumeWithoutStopKeepsTheListCurrentUntilStop() {
        start();
        container.pause();
        container.resume();

        // Seeded after the resume: its row appearing shows the list reloads again.
        seed(1001, "late.bin", 4, 0);
        idle();
        assertNotNull(row("late.bin"));
        // A broadcast sent by hand shows the response receiver is registered again after the
        // resume.
        activity.sendBroadcast(new Intent(DownloadBroadcasts.ACTION_PAUSE_RESPONSE)
                .putExtra(DownloadBroadcasts.RESPONSE_STATUS_PARAM, DownloadBroadcasts.ResponseStatus.PAUSE_NOT_SUPPORTED.name()));
        idle();
        assertEquals(activity.getString(R.string.downloadPauseNotSupported), ShadowToast.getTextOfLatestToast());

        // After pause and stop, a newly seeded item must not appear, so reloading has ended.
        container.pause();
        container.stop();
        seed(1002, "after.bin", 4, 0);
        idle();
        assertNull(row("after.bin"));
    }

    /**
     * A holder bound to a second download no longer answers for the first one.
     */
    @Test
    public void aRecycledRowShowsOnlyTheDownloadItIsBoundTo() {
        // by name a.bin comes first; by id, which orders the refresh, it comes last
        DownloadItem first = seed(1002, "a.bin", 4, 0);
        seed(1001, "b.bin", 8, 0);
        // Uses the adapter directly, without the container, so the test controls the binding
        // order.
        DownloadAdapter adapter = new DownloadAdapter(activity);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Binds one holder to position 0 and then to 1, as recycling does.
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);

        // Changes only the first item; the refresh must not write its failure into the holder,
        // which now shows b.bin.
        first.setStatus(16);
        first.setErrorCode(2002);
        AppDatabase.downloads().update(first);
        adapter.refreshProgress();

        assertEquals(activity.getString(R.string.downloadSuccessful), text(holder.itemView, R.id.status));
    }

    /**
     * Runs the container through prepare, start and resume, then idles so the first load and
     * posted work run before the test reads views.
     */
    private void start() {
        container = new DownloadViewContainer(activity);
        activity.setContentView(container.getView());
        container.prepare();
        container.start();
        container.resume();
        idle();
    }

    /**
     * Runs the main looper for more than one reload period of the list (100 ms, or 1 s on
     * low-RAM devices).
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Measures and lays out the view at a fixed 480x1600 so RecyclerView creates its children.
     * Only rows that fit are found, and null means no laid-out row has that name.
     */
    private View row(String name) {
        View root = container.getView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView list = root.findViewById(R.id.downloadList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (name.equals(text(child, R.id.name))) {
                return child;
            }
        }
        return null;
    }

    private TextView message(int containerId) {
        // Both banners use an inner messageText view, found through their container id.
        return container.getView().findViewById(containerId).findViewById(R.id.messageText);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private PorterDuffColorFilter tint(int colorId) {
        // The expected tint: an SRC_IN filter with the resource colour.
        return new PorterDuffColorFilter(ContextCompat.getColor(activity, colorId), PorterDuff.Mode.SRC_IN);
    }

    private static Object colour(View row) {
        ProgressBar bar = row.findViewById(R.id.progressBar);
        // Layer 0 of the progress drawable carries the tint.
        return ((LayerDrawable) bar.getProgressDrawable()).getDrawable(0).getColorFilter();
    }

    /**
     * Inserts a row straight into the database without the controller. The third numeric argument
     * is 10 only for status 8, matching the two 10s before it, and 0 otherwise.
     */
    private DownloadItem seed(long id, String name, int status, int errorCode) {
        DownloadItem item = new DownloadItem(id, name, base + "/" + name, new File(folder.getRoot(), name).getPath(),
                status, errorCode, 10L, 10L, status == 8 ? 10L : 0L, false);
        AppDatabase.downloads().add(item);
        return item;
    }

    /**
     * First stored item with that name, or null; reads the database on each call so it sees
     * updates from download threads.
     */
    private static DownloadItem item(String name) {
        for (DownloadItem item : AppDatabase.downloads().getAll()) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Polls every 20 ms for up to 20 seconds, idling the main looper each round so callbacks and
     * reloads run. After a match, one more idle lets the view catch up before the test reads it.
     */
    private static void awaitStatus(String name, int status) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            DownloadItem item = item(name);
            if (item != null && item.getStatus() == status) {
                idle();
                return;
            }
            Thread.sleep(20);
        }
        fail(name + " never reached " + status);
    }

    /**
     * Unlike awaitStatus it does not idle the looper, since only the stored count matters; it uses
     * >= because the count may pass the target between polls.
     */
    private static void awaitBytes(String name, long bytes) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            DownloadItem item = item(name);
            if (item != null && item.getDownloadedBytes() >= bytes) {
                return;
            }
            Thread.sleep(20);
        }
        fail(name + " never had " + bytes + " bytes");
    }

    private static void setDownloadInterface(String value) {
        // commit writes the value before the next step reads it.
        AppContext.getPreferences().edit().putString("downloadInterface", value).commit();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, int from, int length) throws IOException {
        // The header carries the slice length, then the slice is written and the stream closed.
        exchange.sendResponseHeaders(status, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, length);
        }
    }

    /**
     * Waits at most 20 seconds, so a gate that is never opened cannot hold a handler thread
     * forever; an interrupt ends the wait and the flag is set again.
     */
    private static void await(CountDownLatch latch) {
        try {
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Skips zero or negative values; an interrupt ends the sleep and the flag is set again.
     */
    private static void sleep(int ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
