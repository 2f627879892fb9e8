/*
 * Tests SinglePartDownloader against a local server whose responses carry no length. The Callback
 * records bytes written and stop and cancel flags, and each downloader is joined with a 10000
 * bound before its result is checked. A full response must land byte for byte in the file. A
 * response that ends at 10000 of the expected 50000 bytes must fail with 2004 and cancel through
 * the callback. A callback already reporting stopped must write no bytes and record no failure.
 */
package valnonix.apps.vd.dm.download.part;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.libcommon.http.HttpRequest;

@RunWith(RobolectricTestRunner.class)
public class SinglePartDownloaderTest {
    /**
     * Refilled in each setUp with a varying pattern, so misplaced or repeated chunks in the file
     * fail the comparison.
     */
    private static final byte[] BODY = new byte[50000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    /**
     * A PartCallback that always reports task state 2. It counts bytes atomically, and its flags
     * are volatile because the downloader reads and sets them from its own thread.
     */
    private static class Callback implements PartCallback {
        final AtomicLong bytes = new AtomicLong();
        volatile boolean stopped;
        volatile boolean cancelled;

        public int getTaskState() {
            return 2;
        }

        public void onBytesDownloaded(long count) {
            bytes.addAndGet(count);
        }

        public boolean isTaskStopped() {
            return stopped;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    @Before
    public void startServer() throws IOException {
        for (int i = 0; i < BODY.length; i++) {
            BODY[i] = (byte) (i * 7 + i / 300);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /whole sends all 50000 bytes, and /short sends only the first 10000.
        server.createContext("/whole", new Body(BODY.length));
        server.createContext("/short", new Body(10000));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void streamsTheWholeResponseIntoTheFile() throws Exception {
        File file = folder.newFile("whole.bin");
        Callback callback = new Callback();
        // The expected size of 50000 and a buffer size of 8192 are passed. The join then waits up
        // to 10000 for the part to end.
        SinglePartDownloader part = new SinglePartDownloader(new HttpRequest().setUrl(base + "/whole").execute(), file.getPath(), BODY.length, 8192, callback);
        part.join(10000);

        assertFalse(part.isFailed());
        // This whole-response part reports not resumable.
        assertFalse(part.isResumable());
        assertEquals(BODY.length, callback.bytes.get());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aStreamEndingShortIsALostConnectionButAStoppedTaskIsNoFailure() throws Exception {
        Callback callback = new Callback();
        // It expects 50000 bytes but gets 10000 before the stream ends, which yields error code
        // 2004 and a cancel() call on the callback.
        SinglePartDownloader part = new SinglePartDownloader(new HttpRequest().setUrl(base + "/short").execute(), folder.newFile("a").getPath(), BODY.length, 8192, callback);
        part.join(10000);
        Callback stopped = new Callback();
        stopped.stopped = true;
        // The callback says the task is stopped before any reading, so nothing is counted and the
        // part is not failed.
        SinglePartDownloader halted = new SinglePartDownloader(new HttpRequest().setUrl(base + "/whole").execute(), folder.newFile("b").getPath(), BODY.length, 8192, stopped);
        halted.join(10000);

        assertTrue(part.isFailed());
        assertEquals(2004, part.getErrorCode());
        assertTrue(callback.isCancelled());
        assertFalse(halted.isFailed());
        assertEquals(0, stopped.bytes.get());
    }

    /**
     * Sends the first count bytes of BODY without announcing a length.
     */
    private static class Body implements HttpHandler {
        private final int count;

        Body(int count) {
            this.count = count;
        }

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            // A length of 0 makes HttpServer use chunked encoding, so no Content-Length header is
            // sent.
            exchange.sendResponseHeaders(200, 0);
            // Closing the stream ends the chunked response, which is how the client sees the body
            // end after count bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(BODY, 0, count);
            }
        }
    }
}
