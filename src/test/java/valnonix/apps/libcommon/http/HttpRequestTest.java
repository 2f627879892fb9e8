/*
 * Runs HttpRequest against a local HTTP server. Its /a answers with a 301 pointing at /b, and /b
 * records the request's User-Agent and Range headers and sends a gzip-encoded body. One test
 * follows the redirect synchronously and reads the decoded text. The other builds an async
 * response that connects only on connect() and, with redirects off, reports the 301 itself.
 */
package valnonix.apps.libcommon.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest
{
    private HttpServer server;
    private volatile String userAgent;
    private volatile String range;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port, which url() reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a", exchange -> {
            // This Location is relative and resolves against /a to /b, the final URL the first
            // test expects.
            exchange.getResponseHeaders().add("Location", "b");
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
        });
        server.createContext("/b", exchange -> {
            // The handler runs on a server thread, so the captured headers sit in volatile fields
            // that the test thread reads after execute returns.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            range = exchange.getRequestHeaders().getFirst("Range");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // A length of 0 makes the server send the body chunked with no Content-Length. Closing
            // the gzip stream writes its trailer and ends the body.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
                out.write("hello media".getBytes(StandardCharsets.UTF_8));
            }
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

    private static String read(HttpResponse response) throws IOException
    {
        return new BufferedReader(new InputStreamReader(response.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    @Test
    public void followsRedirectWithUserAgentAndUnzipsBody() throws Exception
    {
        HttpResponse response = new HttpRequest().setUrl(url("/a")).setUserAgent("VdTest/1.0").setRange(100, 199).execute();
        assertEquals(200, response.getResponseCode());
        assertEquals(url("/b"), response.getUrl().toString());
        assertEquals("hello media", read(response));
        assertEquals("VdTest/1.0", userAgent);
        // The range 100 to 199 goes out as an inclusive bytes header.
        assertEquals("bytes=100-199", range);
        response.close();
        assertFalse(response.isOpen());
    }

    @Test
    public void asyncResponseConnectsOnDemandAndRedirectsCanBeOff() throws Exception
    {
        HttpResponse response = new HttpRequest().setUrl(url("/a")).setFollowRedirects(false).executeAsync();
        assertFalse(response.isOpen());
        try {
            response.getResponseCode();
            fail("not connected yet");
        } catch (IOException expected) {
        }
        response.connect();
        assertTrue(response.isOpen());
        assertEquals(301, response.getResponseCode());
        // A 301 sent with length -1 has no body, so either no length is reported or it is zero.
        assertFalse(response.hasContentLength() && response.getContentLength() > 0);
        response.close();

        try {
            new HttpRequest().execute();
            fail("no url");
        } catch (IOException expected) {
        }
    }
}
