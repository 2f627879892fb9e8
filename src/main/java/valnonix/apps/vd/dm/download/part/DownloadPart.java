package valnonix.apps.vd.dm.download.part;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import valnonix.apps.vd.dm.exception.DownloadException;

/**
 * One thread of a download task. It starts itself when made. After it ends,
 * {@link #isFailed()} tells an error ({@link #getErrorCode()}), and {@link #isFallbackRequested()}
 * that it gave up and asks for the single-stream fallback (the server ignored its range).
 */
public abstract class DownloadPart extends Thread {

	protected final PartCallback callback;
	protected final int bufferSize;
	/**
	 * These fields are volatile because the task reads them from other threads.
	 */
	private volatile boolean failed = false;
	private volatile boolean fallbackRequested = false;
	private volatile int errorCode = 0;

	protected DownloadPart(PartCallback callback, int bufferSize) {
		this.callback = callback;
		this.bufferSize = bufferSize;
	}

	public abstract boolean isResumable();

	public boolean isFallbackRequested() {
		return fallbackRequested;
	}

	public boolean isFailed() {
		return failed;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Marks this part failed and stops its siblings; nothing is marked while the task is stopped.
	 */
	protected void fail(int code) {
		// A paused or stopped task records no error, so a stop is never turned into a failure.
		if (callback.isTaskStopped()) {
			return;
		}
		errorCode = code;
		failed = true;
		// The callback is shared, so every sibling sees the cancel through shouldStop().
		callback.cancel();
	}

	/**
	 * Asks for the fallback and stops the siblings.
	 */
	protected void requestFallback() {
		// Unlike fail(), this sets the flag even while the task is stopped.
		fallbackRequested = true;
		callback.cancel();
	}

	protected boolean shouldStop() {
		return callback.isTaskStopped() || callback.isCancelled() || isInterrupted();
	}

	/**
	 * Code for an HTTP status that is not the one asked for: 2002 for 404, 1002 otherwise.
	 */
	protected static int statusCode(int status) {
		return status == HttpURLConnection.HTTP_NOT_FOUND ? 2002 : 1002;
	}

	/**
	 * Copies up to limit bytes (all when limit is negative) from in to the file at position,
	 * reporting each read to the task, until the end of the data or a stop. A read error is
	 * thrown as it is (a lost connection), a write error as a {@link DownloadException} 1001.
	 *
	 * @return number of bytes copied
	 */
	protected long copy(InputStream in, RandomAccessFile out, long position, long limit) throws IOException {
		byte[] buffer = new byte[bufferSize];
		long copied = 0;
		// The file is sought once; each write then moves the file pointer on by itself.
		out.seek(position);
		while (!shouldStop() && (limit < 0 || copied < limit)) {
			// The cast cannot overflow because the value is at most the buffer length. Example:
			// buffer 8192 with 100 bytes left asks for 100.
			int wanted = limit < 0 ? buffer.length : (int) Math.min(buffer.length, limit - copied);
			int read = in.read(buffer, 0, wanted);
			if (read == -1) {
				break;
			}
			try {
				out.write(buffer, 0, read);
			} catch (IOException ex) {
				// Disk errors become code 1001, so callers can tell them apart from a read
				// IOException, which means a lost connection.
				throw new DownloadException(ex.getMessage(), 1001);
			}
			copied += read;
			// The position passed is the offset just after this write.
			onCopied(position + copied, read);
		}
		return copied;
	}

	/**
	 * Called after each write with the new file position and the bytes written.
	 */
	protected void onCopied(long position, int count) {
		callback.onBytesDownloaded(count);
	}
}
