/*
 * Builds and runs one HTTP request. Setters store options and return this for chaining. execute
 * opens the connection on the calling thread, following at most five redirects itself, and wraps
 * it in an HttpResponse. executeAsync runs execute on a shared thread pool and wraps the Future
 * instead. Every connection attempt, including each redirect hop, is configured with the method,
 * caching, 10 second timeouts, user agent, Accept-Encoding, optional Range header and the
 * CookieManager cookies for that hop's URL.
 */
package valnonix.apps.libcommon.http;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import valnonix.apps.libcommon.logging.Logger;

public class HttpRequest {
    private static final String TAG = "HttpRequest";
    /**
     * Shared by all requests; a cached pool starts threads as needed and reuses idle ones.
     */
    private static ExecutorService pool = Executors.newCachedThreadPool();

    private URL url;
    private String method = "GET";
    /**
     * Prefers gzip; HttpResponse.getInputStream unwraps gzip bodies.
     */
    private String acceptEncoding = "gzip;q=1.0, identity;q=0.5";
    /**
     * Left empty, no User-Agent header is sent.
     */
    private String userAgent = "";
    /**
     * Used both for the connection's own redirect flag and to decide whether followRedirects runs
     * at all.
     */
    private boolean followRedirects = true;
    private boolean useCaches = true;
    /**
     * -1 means unset; the Range header is sent only when rangeStart is not -1.
     */
    private long rangeStart = -1;
    private long rangeEnd = -1;

    public HttpRequest() {
    }

    public HttpRequest setUrl(final String url) throws MalformedURLException {
        // An unparsable string throws MalformedURLException and leaves the stored URL unchanged.
        return setUrl(new URL(url));
    }

    public HttpRequest setUrl(final URL url) {
        this.url = url;

        return this;
    }

    public HttpRequest setMethod(final String method) {
        this.method = method;

        return this;
    }

    public HttpRequest setAcceptEncoding(final String encoding) {
        this.acceptEncoding = encoding;

        return this;
    }

    public HttpRequest setUserAgent(final String userAgent) {
        this.userAgent = userAgent;

        return this;
    }

    public HttpRequest setFollowRedirects(final boolean followRedirects) {
        this.followRedirects = followRedirects;

        return this;
    }

    public HttpRequest setUseCaches(final boolean useCaches) {
        this.useCaches = useCaches;

        return this;
    }

    public HttpRequest setRangeStart(final long rangeStart) {
        this.rangeStart = rangeStart;

        return this;
    }

    public HttpRequest setRangeEnd(final long rangeEnd) {
        this.rangeEnd = rangeEnd;

        return this;
    }

    /**
     * Example: setRange(100, 199) produces the header bytes=100-199.
     */
    public HttpRequest setRange(final long rangeStart, final long rangeEnd) {
        setRangeStart(rangeStart);
        setRangeEnd(rangeEnd);

        return this;
    }

    public HttpResponse execute() throws IOException {
        // Without a URL this fails at once with IOException "Url not set".
        checkUrl();

        // The redirect count starts at zero for the first hop.
        HttpURLConnection connection = openConnection(url, 0);
        return new HttpResponse(connection);
    }

    public HttpResponse executeAsync() throws IOException {
        // Checked on the caller's thread, so a missing URL fails here rather than inside the
        // future.
        checkUrl();

        Future<HttpResponse> future = pool.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws Exception {
                // An exception thrown here reaches the caller as ExecutionException from the
                // Future, which HttpResponse.connect unwraps.
                return execute();
            }
        });

        return new HttpResponse(future);
    }

    private HttpURLConnection openConnection(URL url, int redirectCount) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        configure(connection);
        // Connects before followRedirects reads the response code of this hop.
        connection.connect();
        return followRedirects(connection, redirectCount);
    }

    private void configure(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod(method);
        connection.setUseCaches(useCaches);
        // When true, the platform connection may follow some redirects itself; followRedirects
        // handles any redirect status still returned.
        connection.setInstanceFollowRedirects(followRedirects);

        // Values are milliseconds, so both connecting and each read wait at most 10 seconds.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);

        // User agent
        if (!userAgent.isEmpty()) {
            connection.setRequestProperty("User-Agent", userAgent);
        }

        // Encoding
        connection.setRequestProperty("Accept-Encoding", acceptEncoding);

        // Range
        if (rangeStart != -1) {
            connection.setRequestProperty("Range", rangeHeader());
        }

        // Cookies
        String cookie = cookieFor(connection);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     * Example: rangeStart 500 with rangeEnd -1 gives bytes=500-, meaning from byte 500 to the end.
     * configure calls this only when rangeStart is set.
     */
    private String rangeHeader() {
        return "bytes=" +
                (rangeStart != -1 ? rangeStart : "0") +
                "-" +
                (rangeEnd != -1 ? rangeEnd : "");
    }

    /**
     * Looks up cookies for this hop's URL, which after a redirect is the new target; a null result
     * means no Cookie header is added.
     */
    private String cookieFor(HttpURLConnection connection) {
        String url = connection.getURL().toString();

        return CookieManager.getInstance().getCookie(url);
    }

    private HttpURLConnection followRedirects(HttpURLConnection connection, int count) throws IOException {
        // Stops when redirects are off, five hops are done, or the status is no redirect. Example:
        // after five redirects count is 5, so a sixth redirect response is returned as it is.
        if (!connection.getInstanceFollowRedirects() || count >= 5 || !isRedirect(connection)) {
            return connection;
        }

        ++count;
        String redirectUrl = connection.getHeaderField("Location");
        // Logs the first URL of the request, not the current hop.
        Logger.debug(TAG, "Redirect: " + url + " ===> " + redirectUrl + ". Count == " + count);
        // Relative locations are resolved against the current request URL
        URL redirectTarget = new URL(connection.getURL(), redirectUrl);
        // Disconnects before opening the next hop.
        connection.disconnect();

        return openConnection(redirectTarget, count);
    }

    /**
     * Treats 301, 302, 303 and 307 as redirects; any other code ends the chain.
     */
    private boolean isRedirect(HttpURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();

        return responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || responseCode == 307; // HTTP_TEMP_REDIRECT
    }

    private void checkUrl() throws IOException {
        if (url == null) {
            throw new IOException("Url not set");
        }
    }
}
