/*
 * Runs real downloads through DownloadController against a local HTTP server, covering whole and
 * ranged files, HLS playlists, pause, resume, restart, cancel, failure codes, naming, the pin lock
 * and data URLs. setUp points downloads at a temporary folder with free space, allows any network,
 * registers every served path and records the actions of download broadcasts. Handlers log Range
 * headers and hit counts per path, while pieceDelayMs and segmentGate slow or hold responses so a
 * test can act mid-download. Tests poll the stored row through awaitEnd or awaitBytes until it
 * settles.
 */
package valnonix.apps.vd.dm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.model.DownloadChunk;
import valnonix.apps.vd.dm.model.DownloadItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadControllerTest {
    /**
     * SMALL is 300 KiB and BIG 3 MiB, each filled from its own seed so bytes from the wrong body
     * show up in the array comparisons.
     */
    private static final byte[] SMALL = data(300 * 1024, 7);
    private static final byte[] BIG = data(3 * 1024 * 1024, 13);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Range headers seen by ranged paths only, written by server threads and read by the test,
     * hence synchronized.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Broadcast actions in the order the receiver got them.
     */
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Delay after each 16 KiB piece a body handler writes; a nonzero value keeps a download
     * running long enough to pause or cancel it.
     */
    private volatile int pieceDelayMs = 0;
    /**
     * The s2.ts handler waits on this latch; a count of 0 lets it pass at once, and tearDown
     * counts it down so no server thread stays blocked.
     */
    private volatile CountDownLatch segmentGate = new CountDownLatch(0);
    private final DownloadController controller = new DownloadController();

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        AppSettings.setMaxConnections(3);
        // The network rule: Robolectric's Wi-Fi is down, so these downloads may use any network.
        AppContext.getPreferences().edit().putString("downloadInterface", "ANY").commit();
        // The folder reports 1000000 blocks total, free and available, so space checks find room.
        ShadowStatFs.registerStats(folder.getRoot(), 1000000, 1000000, 1000000);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves ranged chunk requests at the same time rather than one after
        // another on the server's dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        serveBody("/small.bin", SMALL, false, false);
        serveBody("/big.bin", BIG, true, false);
        serveBody("/fickle.bin", BIG, true, true);
        serveText("/missing.bin", 404, "Not Found");
        // A media playlist of three 10-second segments with an end tag; variants.m3u8 is a master
        // list and keyed.m3u8 an AES-128 list, which the failure test expects to end with codes of
        // their own.
        serveText("/list.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\ns1.ts\n#EXTINF:10,\ns2.ts\n"
                + "#EXTINF:10,\ns3.ts\n#EXT-X-ENDLIST\n");
        serveText("/variants.m3u8", 200, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlist.m3u8\n");
        serveText("/keyed.m3u8", 200, "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST\n");
        // s1.ts to s3.ts are 21000, 22000 and 23000 bytes long.
        for (int i = 1; i <= 3; i++) {
            serveBody("/s" + i + ".ts", segment(i), false, false);
        }
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{DownloadBroadcasts.ACTION_START_RESPONSE, DownloadBroadcasts.ACTION_PAUSE_RESPONSE,
                DownloadBroadcasts.ACTION_RESUME_RESPONSE, DownloadBroadcasts.ACTION_ERROR, DownloadBroadcasts.ACTION_DOWNLOAD_FINISHED}) {
            filter.addAction(action);
        }
        // Only the five listed actions are recorded; they arrive when the main looper is idled.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the segment gate in case a test left it shut, so server threads held in the s2.ts
        // handler can end before the server stops.
        segmentGate.countDown();
        server.stop(0);
        valnonix.apps.vd.pinlock.PinLockManager.resetPinSession();
    }

    @Test
    public void downloadsAFileInOnePartAndInRangedChunks() throws Exception {
        DownloadItem small = add("/small.bin");
        DownloadItem big = add("/big.bin");

        assertEquals(8, awaitEnd(small).getStatus());
        DownloadItem done = awaitEnd(big);
        assertEquals(8, done.getStatus());
        assertArrayEquals(SMALL, Files.readAllBytes(new File(awaitEnd(small).getFilePath()).toPath()));
        assertArrayEquals(BIG, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertEquals(BIG.length, done.getDownloadedBytes());
        // the probe, then one range per chunk (3 MB in 1 MB chunks)
        assertTrue(ranges.contains("bytes=0-0"));
        // 1048576-2097151 is the second chunk, from 1 MiB up to one byte short of 2 MiB.
        assertTrue(ranges.contains("bytes=1048576-2097151"));
        // Each of the two downloads sends one start response and one finished broadcast.
        assertEquals(2, count(DownloadBroadcasts.ACTION_DOWNLOAD_FINISHED));
        assertEquals(2, count(DownloadBroadcasts.ACTION_START_RESPONSE));
        assertFalse(AppDatabase.getSegmentProgress().contains(done.getId()));
    }

    @Test
    public void eachFailureEndsWithItsOwnCode() throws Exception {
        // Each is awaited before the next is added; the 404, the master playlist and the AES-128
        // list must each end with a distinct code.
        DownloadItem missing = awaitEnd(add("/missing.bin"));
        DownloadItem variants = awaitEnd(add("/variants.m3u8"));
        DownloadItem keyed = awaitEnd(add("/keyed.m3u8"));

        assertEquals(16, missing.getStatus());
        assertEquals(2002, missing.getErrorCode());
        assertEquals(16, variants.getStatus());
        assertEquals(2007, variants.getErrorCode());
        assertEquals(16, keyed.getStatus());
        assertEquals(2008, keyed.getErrorCode());
        assertEquals(3, count(DownloadBroadcasts.ACTION_ERROR));
    }

    @Test
    public void hlsSegmentsAreMergedIntoOneTs() throws Exception {
        DownloadItem done = awaitEnd(add("/list.m3u8"));

        assertEquals(8, done.getStatus());
        // The saved name takes the playlist's base name with .ts, and the list.m3u8 folder used
        // for segments is gone after the merge.
        assertTrue(done.getFilePath().endsWith("list.ts"));
        assertEquals("list.ts", done.getName());
        // The merged file is the three segments joined in playlist order, 66000 bytes.
        assertArrayEquals(joinedSegments(), Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertFalse(new File(folder.getRoot(), "list.m3u8").exists());
    }

    @Test
    public void resumeContinuesFromTheStoredChunks() throws Exception {
        // 10 ms per 16 KiB piece keeps the 3 MiB download slow enough to pause after 512 KiB.
        pieceDelayMs = 10;
        DownloadItem item = add("/big.bin");
        awaitBytes(item, 512 * 1024);
        // pause is given the row as currently stored rather than the item captured when it was
        // added.
        controller.pause(reload(item));
        DownloadItem paused = awaitEnd(item);
        assertEquals(4, paused.getStatus());
        assertTrue(AppDatabase.chunks().hasChunks(item.getId()));
        // Start positions of the chunks that had received bytes before the pause; resume must not
        // request any of them from its start again.
        List<Long> begun = new ArrayList<>();
        for (DownloadChunk chunk : AppDatabase.chunks().getChunks(item.getId())) {
            if (chunk.getDownloadedSize() > 0) {
                begun.add(chunk.getStartPosition());
            }
        }
        assertFalse(begun.isEmpty());

        ranges.clear();
        pieceDelayMs = 0;
        controller.resume(paused);
        DownloadItem done = awaitEnd(item);

        assertEquals(8, done.getStatus());
        assertArrayEquals(BIG, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        // each begun chunk goes on past what it had: no range starts at its start again
        for (String range : ranges) {
            // substring(6) skips the six characters of bytes=, so for bytes=1048576-2097151 from
            // is 1048576.
            long from = Long.parseLong(range.substring(6, range.indexOf('-')));
            assertTrue(range, range.equals("bytes=0-0") || !begun.contains(from));
        }
    }

    @Test
    public void restartBeginsAgainAndCancelDropsRowAndFile() throws Exception {
        pieceDelayMs = 10;
        DownloadItem item = add("/big.bin");
        awaitBytes(item, 256 * 1024);
        controller.pause(reload(item));
        DownloadItem paused = awaitEnd(item);
        ranges.clear();
        pieceDelayMs = 0;
        // restart should ask for whole chunk ranges again; the loop first waits for the row to
        // leave status 4, since awaitEnd would return the paused row at once.
        controller.restart(paused);
        long deadline = System.currentTimeMillis() + 10000;
        while (reload(item).getStatus() == 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        DownloadItem done = awaitEnd(item);
        assertEquals(8, done.getStatus());
        assertArrayEquals(BIG, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertTrue(ranges.contains("bytes=1048576-2097151"));

        pieceDelayMs = 10;
        DownloadItem other = add("/fickle.bin");
        awaitBytes(other, 64 * 1024);
        // Cancelling must delete the row and then the partly written file; the loop waits up to 10
        // seconds for the file to vanish.
        controller.cancel(reload(other));
        File partial = new File(other.getFilePath());
        deadline = System.currentTimeMillis() + 10000;
        while (partial.exists() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(null, reload(other));
        assertFalse(partial.exists());
    }

    @Test
    public void fallsBackToTheFirstConnectionWhenRangesAreIgnored() throws Exception {
        // fickle.bin ignores every range after the probe, so the download must finish from a 200
        // reply; more than one recorded range shows ranges were tried.
        DownloadItem done = awaitEnd(add("/fickle.bin"));

        assertEquals(8, done.getStatus());
        assertArrayEquals(BIG, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertTrue(ranges.size() > 1);
    }

    @Test
    public void pausedHlsDownloadKeepsItsSegments() throws Exception {
        // A new latch with count 1 holds every s2.ts request in its handler until the test opens
        // it.
        segmentGate = new CountDownLatch(1);
        DownloadItem item = add("/list.m3u8");
        File dir = new File(folder.getRoot(), "list.m3u8");
        long deadline = System.currentTimeMillis() + 10000;
        // Polls up to 10 seconds for segment progress {2, 3}; the pause is sent while s2.ts is
        // still held, and the gate opens only afterward.
        while (!Arrays.equals(new long[]{2, 3}, AppDatabase.getSegmentProgress().getProgress(item.getId()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        controller.pause(reload(item));
        segmentGate.countDown();
        DownloadItem paused = awaitEnd(item);

        assertEquals(4, paused.getStatus());
        assertArrayEquals(new long[]{2, 3}, AppDatabase.getSegmentProgress().getProgress(item.getId()));
        // Segments wait in a folder named after the playlist file; 1.ts is kept there and no
        // merged file exists yet.
        assertTrue(new File(dir, "1.ts").exists());
        assertFalse(new File(folder.getRoot(), "list.ts").exists());

        controller.resume(paused);
        DownloadItem done = awaitEnd(item);
        assertEquals(8, done.getStatus());
        // On resume s1.ts is not fetched again while s2.ts is, giving one and two hits.
        assertEquals(1, hits.get("/s1.ts").get());
        assertEquals(2, hits.get("/s2.ts").get());
    }

    @Test
    public void twoListsOfOneNameEndAsTwoMergedFiles() throws Exception {
        // Both lists are named index.m3u8 with absolute segment URLs, so the two downloads must
        // merge into different files whose names their rows report.
        serveText("/a/index.m3u8", 200, "#EXTM3U\n#EXTINF:10,\n" + base + "/s1.ts\n#EXT-X-ENDLIST\n");
        serveText("/b/index.m3u8", 200, "#EXTM3U\n#EXTINF:10,\n" + base + "/s2.ts\n#EXT-X-ENDLIST\n");
        DownloadItem first = awaitEnd(add("/a/index.m3u8"));
        DownloadItem second = awaitEnd(add("/b/index.m3u8"));

        assertArrayEquals(segment(1), Files.readAllBytes(new File(first.getFilePath()).toPath()));
        assertArrayEquals(segment(2), Files.readAllBytes(new File(second.getFilePath()).toPath()));
        assertEquals(new File(first.getFilePath()).getName(), first.getName());
        assertEquals(new File(second.getFilePath()).getName(), second.getName());
    }

    @Test
    public void aNameTheServedTypeCorrectsMovesToAFreeNameThatTheRowShows() throws Exception {
        // The URL path has no extension; the served video/mp4 type gives the file .mp4, and the
        // existing clip.mp4 forces the (1) suffix.
        server.createContext("/clip", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, SMALL.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SMALL);
            }
        });
        assertTrue(new File(folder.getRoot(), "clip.mp4").createNewFile());
        DownloadItem done = awaitEnd(add("/clip"));

        assertEquals(new File(folder.getRoot(), "clip (1).mp4").getAbsolutePath(), done.getFilePath());
        assertEquals("clip (1).mp4", done.getName());
        assertArrayEquals(SMALL, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertFalse(new File(folder.getRoot(), "clip").exists());
    }

    @Test
    public void underThePinLockADownloadMovesToAFreeHiddenName() throws Exception {
        // With a pin saved, the download takes the hidden .plc_ prefix; the existing
        // .plc_small.bin pushes it to (1) before the extension.
        turnOnPinLock();
        assertTrue(new File(folder.getRoot(), ".plc_small.bin").createNewFile());
        DownloadItem done = awaitEnd(add("/small.bin"));

        assertEquals(new File(folder.getRoot(), ".plc_small (1).bin").getAbsolutePath(), done.getFilePath());
        assertArrayEquals(SMALL, Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertFalse(new File(folder.getRoot(), "small.bin").exists());
    }

    @Test
    public void underThePinLockAStreamIsMergedUnderAHiddenName() throws Exception {
        turnOnPinLock();
        DownloadItem done = awaitEnd(add("/list.m3u8"));

        assertEquals(8, done.getStatus());
        assertEquals(new File(folder.getRoot(), ".plc_list.ts").getAbsolutePath(), done.getFilePath());
        // The row keeps the plain name list.ts while the file on disk carries the prefix, and the
        // folder holds nothing else.
        assertEquals("list.ts", done.getName());
        assertArrayEquals(joinedSegments(), Files.readAllBytes(new File(done.getFilePath()).toPath()));
        assertArrayEquals(new String[]{".plc_list.ts"}, folder.getRoot().list());
    }

    @Test
    public void aDataUrlThatIsNotBase64IsSavedPercentDecoded() throws Exception {
        // Not base64, so the payload is percent-decoded: %2C becomes a comma and %0A a newline.
        controller.addDownload("data:text/csv;charset=utf-8,a%2Cb%0A1%2C2");
        DownloadItem done = awaitEnd(AppDatabase.downloads().getAll().get(0));

        assertEquals(8, done.getStatus());
        assertEquals("a,b\n1,2", new String(Files.readAllBytes(new File(done.getFilePath()).toPath()), StandardCharsets.UTF_8));

        // Without parameters the type ends at the comma, though the payload holds a semicolon.
        controller.addDownload("data:text/plain,a;b");
        DownloadItem plain = awaitEnd(AppDatabase.downloads().getAll().get(1));
        // With type text/plain and no name in the URL, the file is named file.txt.
        assertEquals("file.txt", plain.getName());
        assertEquals("a;b", new String(Files.readAllBytes(new File(plain.getFilePath()).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * The row exists once addDownload returns, so the list is searched for the row with the same
     * full URL; no match fails the test.
     */
    private DownloadItem add(String path) {
        controller.addDownload(base + path);
        for (DownloadItem item : AppDatabase.downloads().getAll()) {
            if (item.getUrl().equals(base + path)) {
                return item;
            }
        }
        throw new AssertionError("no row for " + path);
    }

    private static void turnOnPinLock() {
        // Starts the app's pin lock on the library manager and saves a pin, which brings the
        // hidden-name rules into play.
        valnonix.apps.vd.pinlock.PinLockManager.initPinLock(PinLockManager.getInstance());
        PinLockManager.getInstance().getPinLock().savePin("1234");
    }

    private static byte[] joinedSegments() throws IOException {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++) {
            joined.write(segment(i));
        }
        return joined.toByteArray();
    }

    private DownloadItem reload(DownloadItem item) {
        return AppDatabase.downloads().get(item.getId());
    }

    /**
     * Waits until the download leaves pending/running, delivering the broadcasts meanwhile.
     */
    private DownloadItem awaitEnd(DownloadItem item) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        DownloadItem current = reload(item);
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            current = reload(item);
            int status = current.getStatus();
            // a paused stream keeps its segment progress; status 4 comes only once its task has ended
            if (status != 1 && status != 2 && (status == 4 || !AppDatabase.getSegmentProgress().contains(item.getId()))) {
                // After the row settles, a short sleep and one more idle let late broadcasts
                // arrive before the final read.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                return reload(item);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("still running: " + current.getStatus());
    }

    private void awaitBytes(DownloadItem item, long bytes) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Returns quietly when 20 seconds pass without reaching the byte count; later assertions
        // then fail instead.
        while (reload(item).getDownloadedBytes() < bytes && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
    }

    private int count(String action) {
        int n = 0;
        // Iterates a copy so the synchronized list is not walked while another thread could change
        // it.
        for (String seen : new ArrayList<>(actions)) {
            n += seen.equals(action) ? 1 : 0;
        }
        return n;
    }

    /**
     * Serves body; with ranges a Range header gets 206 and the slice, except that a fickle
     * server answers only the 0-0 probe that way and sends everything with 200 otherwise.
     */
    private void serveBody(final String path, final byte[] body, final boolean ranged, final boolean fickle) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                // Only s2.ts waits at the gate, letting a test hold an HLS download between its
                // first and second segments.
                if (path.equals("/s2.ts")) {
                    await(segmentGate);
                }
                String range = exchange.getRequestHeaders().getFirst("Range");
                int from = 0;
                int to = body.length - 1;
                int status = 200;
                if (range != null && ranged) {
                    ranges.add(range);
                    // Non-fickle paths honour every range, fickle ones only the 0-0 probe;
                    // bytes=0- has no end, so to stays the last index.
                    if (!fickle || range.equals("bytes=0-0")) {
                        String[] bounds = range.substring(6).split("-");
                        from = Integer.parseInt(bounds[0]);
                        to = bounds.length > 1 ? Integer.parseInt(bounds[1]) : to;
                        status = 206;
                        exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    }
                }
                // Content length is to - from + 1, e.g. 1048576 for bytes=1048576-2097151.
                exchange.sendResponseHeaders(status, to - from + 1);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Writes 16384 bytes at a time, sleeping pieceDelayMs after each; the last
                    // piece is cut to what remains.
                    for (int at = from; at <= to; at += 16384) {
                        out.write(body, at, Math.min(16384, to - at + 1));
                        pause(pieceDelayMs);
                    }
                } catch (IOException closedByClient) {
                    // a stopped part hangs up
                }
            }
        });
    }

    private void serveText(String path, final int status, final String text) {
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = text.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }

    private static void pause(int ms) {
        if (ms > 0) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static byte[] segment(int i) {
        // Segment i is 20000 + 1000 * i bytes seeded with i, so segment 2 is 22000 bytes.
        return data(20000 + i * 1000, i);
    }

    private static byte[] data(int length, int seed) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The i / 251 term keeps the pattern from repeating every 256 bytes, so data written
            // at the wrong offset shows in the comparisons.
            bytes[i] = (byte) (i * 31 + seed + i / 251);
        }
        return bytes;
    }
}
