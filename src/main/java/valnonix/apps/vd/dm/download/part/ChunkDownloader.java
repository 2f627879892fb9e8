package valnonix.apps.vd.dm.download.part;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.device.UserAgentHttpRequest;
import valnonix.apps.vd.dm.exception.DownloadException;
import valnonix.apps.vd.dm.model.DownloadChunk;

/**
 * Downloads one chunk with ranged requests, writing at the chunk's offsets. The chunks of a task
 * cover the first part of the file (up to the chunks' resume position) side by side; past it each
 * chunk takes every n-th block of its own size, n being the number of chunks, so the stride is the
 * resume position. The chunk's position and downloaded size are stored as it goes, so a later run
 * resumes from them. A 200 reply (range ignored) asks for the fallback.
 */
public class ChunkDownloader extends DownloadPart {

	/**
	 * Progress reaches the chunk store at most once per interval, while every write still updates
	 * the chunk in memory.
	 */
	private static final long SAVE_INTERVAL_MS = 500;

	private final String url;
	private final String filePath;
	private final long totalSize;
	private final long retries;
	private final DownloadChunk chunk;
	private final FallbackListener fallback;
	private long lastSave = 0;

	public ChunkDownloader(String url, String filePath, long totalSize, int bufferSize, long retries, PartCallback callback, DownloadChunk chunk, FallbackListener fallback) throws MalformedURLException {
		super(callback, bufferSize);
		// Parsing the url makes a malformed one throw from the constructor instead of failing
		// later in the thread.
		this.url = new URL(url).toString();
		this.filePath = filePath;
		this.totalSize = totalSize;
		this.retries = retries;
		this.chunk = chunk;
		this.fallback = fallback;
		// The thread starts here, so every field must be set before this line.
		start();
	}

	@Override
	public boolean isResumable() {
		return true;
	}

	@Override
	public void run() {
		RandomAccessFile out = null;
		try {
			out = SinglePartDownloader.openFile(filePath);
			// The chunk is saved before the first request, so it is in the store even when no byte
			// arrives.
			saveChunk();
			downloadBlocks(out);
		} catch (DownloadException ex) {
			fail(ex.getErrorCode());
		} finally {
			SinglePartDownloader.close(out);
			// This runs after the file is closed, so the stored position and size are the final
			// ones, whether the chunk ended, failed or was stopped.
			saveChunk();
		}
	}

	private void downloadBlocks(RandomAccessFile out) {
		long start = chunk.getStartPosition();
		long size = chunk.getSize();
		// Example: start 1000, size 1000, resume position 4000 gives blocks 1000-2000, 5000-6000,
		// 9000-10000. A resume position below the size makes the blocks contiguous.
		long stride = Math.max(chunk.getResumePosition(), size);
		while (!shouldStop()) {
			long position = chunk.getPosition();
			// This is the distance into the current block. Example: position 5200 gives offset 200
			// and block start 5000.
			long offset = (position - start) % stride;
			long blockStart = position - offset;
			// A position at or past the block's size means the block is done, so the position
			// jumps by one stride.
			if (offset >= size) {
				// This block is done: go on with the next one of this chunk.
				chunk.setPosition(blockStart + stride);
				continue;
			}
			// This check comes after the jump, so a next block beyond the end of the file ends the
			// chunk.
			if (position >= totalSize) {
				return;
			}
			// The last block is cut at the end of the file.
			long blockEnd = Math.min(blockStart + size, totalSize);
			if (!downloadRange(out, blockEnd)) {
				return;
			}
			// Only the first block is reported, with the chunk's start as the offset.
			if (blockStart == start) {
				fallback.onChunkCompleted(start);
			}
		}
	}

	/**
	 * Downloads from the chunk's position up to blockEnd (exclusive), retrying a lost connection.
	 *
	 * @return true when the range was served
	 */
	private boolean downloadRange(RandomAccessFile out, long blockEnd) {
		// There are retries + 1 attempts in all, so 0 retries means a single try.
		for (long attempt = 0; attempt <= retries && !shouldStop(); attempt++) {
			HttpResponse response = null;
			InputStream in = null;
			try {
				// The position is read again on each attempt, so a retry asks only for the bytes
				// still missing.
				long from = chunk.getPosition();
				// With identity encoding the body bytes are the file bytes. The end of a range is
				// inclusive, hence the -1.
				response = new UserAgentHttpRequest().setUrl(url).setAcceptEncoding("identity").setRange(from, blockEnd - 1).executeAsync();
				response.connect();
				int status = response.getResponseCode();
				// A 200 reply carries the whole file, which would land at this chunk's offset. The
				// chunk therefore writes nothing and asks for the fallback.
				if (status == HttpURLConnection.HTTP_OK) {
					requestFallback();
					return false;
				}
				if (status != HttpURLConnection.HTTP_PARTIAL) {
					fail(statusCode(status));
					return false;
				}
				in = response.getInputStream();
				copy(in, out, from, blockEnd - from);
				// A stream that ends short of the block leaves the position behind, so the loop
				// retries from there.
				if (chunk.getPosition() >= blockEnd) {
					return true;
				}
			} catch (DownloadException ex) {
				fail(ex.getErrorCode());
				return false;
			} catch (InterruptedException ex) {
				// An interruption is a stop, not a failure, so no code is set.
				return false;
			} catch (IOException ex) {
				// lost connection: try again from the chunk's position
			} catch (Exception ex) {
				fail(1000);
				return false;
			} finally {
				SinglePartDownloader.close(in);
				if (response != null) {
					response.close();
				}
			}
		}
		// Running out of attempts is a lost connection (2004). A stop is not reported.
		if (!shouldStop()) {
			fail(2004);
		}
		return false;
	}

	@Override
	protected void onCopied(long position, int count) {
		// The position is stored after each write, so a resumed run starts at the first byte not
		// written.
		chunk.setPosition(position);
		chunk.setDownloadedSize(chunk.getDownloadedSize() + count);
		super.onCopied(position, count);
		long now = System.currentTimeMillis();
		if (now - lastSave >= SAVE_INTERVAL_MS) {
			lastSave = now;
			saveChunk();
		}
	}

	private void saveChunk() {
		AppDatabase.chunks().saveChunk(chunk);
	}
}
