/*
 * Runs PlaylistLoader against a loopback HttpServer and records each callback in a Recorder.
 * Before each test the server is created on a free port with one path per case: a master list, a
 * media list with a keyed segment, an HTML page, a 404, and a 500 whose body is playlist text. It
 * is stopped after each test. loadAsync is expected to answer on the main looper's thread, so its
 * test pumps that looper until a callback lands; the loadSync tests read the recorder right after
 * the call. Each bad response must map to one PlaylistError.
 */
package valnonix.apps.vd.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.media.MediaSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the bound port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/variants.m3u8", 200, "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,RESOLUTION=1280x720\nhd.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nsd.m3u8\n");
        serve("/segments.m3u8", 200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n"
                + "#EXTINF:10,\n0.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n#EXTINF:10,\n1.ts\n#EXT-X-ENDLIST\n");
        serve("/page.html", 200, "<!DOCTYPE html><html><body>Not here</body></html>");
        serve("/missing.m3u8", 404, "Not Found");
        // The body is valid playlist text, so only the 500 status can cause the error.
        serve("/broken.m3u8", 500, "#EXTM3U\n#EXTINF:10,\n0.ts\n");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void loadAsyncGivesTheVariantListOnTheMainThread() throws Exception {
        Recorder recorder = new Recorder();
        Object tag = new Object();
        // The tag must come back as the same object, which assertSame checks below.
        new PlaylistLoader().loadAsync(base + "/variants.m3u8", recorder, tag);

        long deadline = System.currentTimeMillis() + 10000;
        // Robolectric runs tasks posted to the main looper only when it is idled, so this loop
        // delivers the callback; the deadline caps the wait at 10 seconds.
        while (recorder.kind == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals("variants", recorder.kind);
        // The callback must have run on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), recorder.thread);
        assertSame(tag, recorder.context);
        assertEquals(base + "/variants.m3u8", recorder.url);
        assertEquals(2, recorder.variants.getEntries().size());
        // Entries keep file order, and URLs stay relative as written.
        assertEquals("sd.m3u8", recorder.variants.getEntries().get(1).getUrl());
    }

    @Test
    public void loadSyncGivesTheSegmentListWithTheKeyedOnesEncrypted() {
        Recorder recorder = new Recorder();
        // The recorder is read at once, so loadSync must call the listener before it returns.
        new PlaylistLoader().loadSync(base + "/segments.m3u8", recorder);

        assertEquals("segments", recorder.kind);
        List<MediaSource> sources = recorder.segments.getSources();
        assertEquals(2, sources.size());
        assertEquals("0.ts", sources.get(0).getUri());
        // The key tag comes after 0.ts, so only 1.ts is encrypted.
        assertEquals(false, sources.get(0).isEncrypted());
        assertEquals(true, sources.get(1).isEncrypted());
    }

    @Test
    public void failuresAreToldApart() {
        // 404 gives FILE_NOT_FOUND, 500 gives CANT_CONNECT despite its playlist body, and an HTML
        // page sent with 200 gives BAD_M3U8_FORMAT.
        assertEquals(PlaylistLoader.PlaylistError.FILE_NOT_FOUND, errorOf(base + "/missing.m3u8"));
        assertEquals(PlaylistLoader.PlaylistError.CANT_CONNECT, errorOf(base + "/broken.m3u8"));
        assertEquals(PlaylistLoader.PlaylistError.BAD_M3U8_FORMAT, errorOf(base + "/page.html"));
        // The port is read before stopping, so the last URL points at a closed port on the same
        // host and the connection itself fails.
        int port = server.getAddress().getPort();
        server.stop(0);
        assertEquals(PlaylistLoader.PlaylistError.CANT_CONNECT, errorOf("http://127.0.0.1:" + port + "/variants.m3u8"));
    }

    private PlaylistLoader.PlaylistError errorOf(String url) {
        Recorder recorder = new Recorder();
        new PlaylistLoader().loadSync(url, recorder);
        // Each failure must reach onError, not a playlist callback.
        assertEquals("error", recorder.kind);
        return recorder.error;
    }

    /**
     * Answers every request on path with the given status and body; the header carries the exact
     * byte length before the body is written.
     */
    private void serve(String path, final int status, String body) {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
    }

    /**
     * Keeps the kind, arguments and thread of the last callback. kind stays null until a callback
     * arrives, which the async test polls for.
     */
    private static class Recorder implements PlaylistLoader.PlaylistListener {
        String kind;
        String url;
        Object context;
        Thread thread;
        MasterPlaylist variants;
        MediaPlaylist segments;
        PlaylistLoader.PlaylistError error;

        private void record(String kind, String url, Object context) {
            this.kind = kind;
            this.url = url;
            this.context = context;
            // Captured so the async test can check which thread delivered the callback.
            this.thread = Thread.currentThread();
        }

        @Override
        public void onMasterPlaylist(String url, MasterPlaylist playlist, Object context) {
            variants = playlist;
            record("variants", url, context);
        }

        @Override
        public void onMediaPlaylist(String url, MediaPlaylist playlist, Object context) {
            segments = playlist;
            record("segments", url, context);
        }

        @Override
        public void onError(String url, PlaylistLoader.PlaylistError error, Object context) {
            this.error = error;
            record("error", url, context);
        }
    }
}
