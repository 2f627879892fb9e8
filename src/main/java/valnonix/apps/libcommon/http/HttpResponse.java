/*
 * Wraps a response either as a live HttpURLConnection from execute or as a Future from
 * executeAsync. connect waits on the future and takes the connection from the inner response,
 * after which both forms behave the same. Methods that call ensureConnected throw IOException "Not
 * connected" until a connection is present, while getUrl and getContentType expect one to be there
 * already. close disconnects the connection or cancels the pending future.
 */
package valnonix.apps.libcommon.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import valnonix.apps.libcommon.logging.Logger;

/**
 * Wraps either an open connection or a pending async request; call connect before reading a
 * response made with executeAsync.
 */
public class HttpResponse {
    private static final String TAG = "HttpResponse";
    /**
     * Exactly one of connection and future is set by the constructors; connect moves an async
     * response from the future to a connection.
     */
    private HttpURLConnection connection = null;
    private Future<HttpResponse> future = null;

    public HttpResponse(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpResponse(Future<HttpResponse> future) {
        this.future = future;
    }

    public HttpURLConnection getConnection() throws IOException {
        ensureConnected();

        return connection;
    }

    public InputStream getInputStream() throws IOException {
        ensureConnected();

        // Only gzip is unwrapped, since that is the encoding the request offers; any other
        // encoding is returned as the raw stream.
        String contentEncoding = connection.getContentEncoding();

        if (contentEncoding != null && contentEncoding.equals("gzip")) {
            return new GZIPInputStream(connection.getInputStream());
        } else {
            return connection.getInputStream();
        }
    }

    /**
     * A pending future counts as not open until connect has run.
     */
    public boolean isOpen() {
        return connection != null;
    }

    public void connect() throws Exception {
        try {
            if (future != null) {
                // future.get blocks until execute finishes on the pool thread; the inner response
                // is synchronous, so it already holds its connection.
                connection = future.get().getConnection();
                // Clearing the future makes a repeated connect do nothing.
                future = null;
            }
        } catch (CancellationException e) {
            // A cancelled request, such as one cancelled by close, is reported as
            // InterruptedException.
            throw new InterruptedException();
        } catch (ExecutionException e) {
            // Rethrows the exception execute threw, such as an IOException.
            throw (Exception) e.getCause();
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            if (future != null) {
                // cancel(true) also interrupts the pool thread if the request is still running.
                future.cancel(true);
                future = null;
            }
        } catch (Exception e) {
            // Errors while closing are logged rather than thrown.
            Logger.error(TAG, "Exception while disconnecting: " + e.getMessage());
        }
    }

    public URL getUrl() {
        return connection.getURL();
    }

    public int getResponseCode() throws IOException {
        ensureConnected();

        return connection.getResponseCode();
    }

    public String getContentType() {
        return connection.getContentType();
    }

    public String getMimeType() {
        String contentType = getContentType();
        if (contentType == null) {
            return null;
        }

        // Example: "text/html; charset=utf-8" gives "text/html"; a value without ';' is returned
        // whole.
        int separatorIndex = contentType.indexOf(';');
        if (separatorIndex != -1) {
            return contentType.substring(0, separatorIndex);
        } else {
            return contentType;
        }
    }

    public boolean hasContentLength() {
        return isOpen() && connection.getHeaderField("Content-Length") != null;
    }

    public long getContentLength() {
        try {
            long length = -1;

            if (isOpen()) {
                // A missing header makes parseLong throw, which the catch turns into -1, as it
                // does for a value that is not a number.
                length = Long.parseLong(connection.getHeaderField("Content-Length"));
            }

            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    private void ensureConnected() throws IOException {
        if (!isOpen()) {
            throw new IOException("Not connected");
        }
    }
}
