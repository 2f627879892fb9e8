package valnonix.apps.vd.dm.download.part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;

import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.vd.dm.exception.DownloadException;

/**
 * Streams an open response into the file from offset 0. The size may be unknown (0 or less);
 * the download cannot be resumed.
 */
public class SinglePartDownloader extends DownloadPart {

	private final HttpResponse connection;
	private final String filePath;
	private final long totalSize;

	/**
	 * The response is already connected; this part only reads its body.
	 */
	public SinglePartDownloader(HttpResponse connection, String filePath, long totalSize, int bufferSize, PartCallback callback) throws MalformedURLException {
		super(callback, bufferSize);
		this.connection = connection;
		this.filePath = filePath;
		this.totalSize = totalSize;
		start();
	}

	@Override
	public boolean isResumable() {
		return false;
	}

	@Override
	public void run() {
		RandomAccessFile out = null;
		InputStream in = null;
		try {
			out = openFile(filePath);
			// Old content is dropped, since the copy always starts at offset 0.
			out.setLength(0);
			in = connection.getInputStream();
			// A limit of -1 copies until the stream ends, which also covers an unknown size.
			long copied = copy(in, out, 0, -1);
			if (shouldStop()) {
				return;
			}
			// A stream that ends short of the announced length lost its connection; one that
			// brings nothing at all is an empty remote file.
			if (totalSize > 0 && copied < totalSize) {
				fail(2004);
			} else if (copied == 0) {
				fail(2011);
			}
		} catch (DownloadException ex) {
			fail(ex.getErrorCode());
		} catch (IOException ex) {
			// A read error is a lost connection (2004).
			fail(2004);
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Opens the file for writing; a file that cannot be opened is a file error (1001).
	 */
	static RandomAccessFile openFile(String path) {
		try {
			// Mode "rw" creates a missing file but does not truncate it; callers truncate when
			// they need to.
			return new RandomAccessFile(new File(path), "rw");
		} catch (IOException ex) {
			throw new DownloadException(ex.getMessage(), 1001);
		}
	}

	/**
	 * Closes quietly: null is ignored, and so is a failing close.
	 */
	static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException ex) {
				// nothing left to do with it
			}
		}
	}
}
