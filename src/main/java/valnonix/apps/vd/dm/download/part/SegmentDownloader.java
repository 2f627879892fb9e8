/*
 * Fetches the segments with a pool of worker threads that all drain one shared queue, each segment
 * going through downloadSegment and its own retry loop. Before the workers start, run() counts the
 * segment files already on disk, reports their bytes and stores that count, so progress resumes
 * where it stopped. Each newly finished segment raises the shared atomic count and stores it
 * again.
 */
package valnonix.apps.vd.dm.download.part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.device.UserAgentHttpRequest;
import valnonix.apps.vd.dm.exception.DownloadException;
import valnonix.apps.vd.dm.model.Segment;

/**
 * Downloads the segments of an HLS playlist into their files, up to maxParts at once. A segment
 * is written to "<file>.part" and renamed when complete, so a segment file that exists is done and
 * is skipped when a paused download goes on. The count of done segments is kept in the segment
 * store (SegmentProgressTable).
 */
public class SegmentDownloader extends DownloadPart {

	private final String dirPath;
	private final List<Segment> segments;
	private final int maxParts;
	private final long retries;
	private final Queue<Segment> pending;
	private final AtomicInteger done = new AtomicInteger(0);

	public SegmentDownloader(String url, String dirPath, long totalSize, List<Segment> segments, int maxParts, int bufferSize, long retries, PartCallback callback) throws MalformedURLException {
		super(callback, bufferSize);
		// Built only so that a malformed url throws MalformedURLException here; the object is then
		// dropped.
		new URL(url);
		this.dirPath = dirPath;
		this.segments = segments;
		// At least one worker, so a maxParts of 0 or less still downloads.
		this.maxParts = Math.max(1, maxParts);
		this.retries = retries;
		// Workers poll this concurrent queue, so each segment is taken by exactly one worker.
		this.pending = new ConcurrentLinkedQueue<Segment>(segments);
		// Called last, so every field is set before the work starts.
		start();
	}

	@Override
	public boolean isResumable() {
		return true;
	}

	@Override
	public void run() {
		File dir = new File(dirPath);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			fail(1001);
			return;
		}
		// Segments already on disk are counted only here; the worker loop below skips them without
		// counting them again.
		for (Segment segment : segments) {
			File file = new File(segment.getFilePath());
			if (file.exists()) {
				done.incrementAndGet();
				callback.onBytesDownloaded(file.length());
			}
		}
		storeProgress();

		List<Thread> workers = new ArrayList<Thread>(maxParts);
		// Example: maxParts 4 and 10 segments start 4 workers, 2 segments start only 2, and an
		// empty list starts none.
		for (int i = 0; i < Math.min(maxParts, segments.size()); i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					Segment segment;
					while (!shouldStop() && (segment = pending.poll()) != null) {
						if (!new File(segment.getFilePath()).exists() && downloadSegment(segment)) {
							done.incrementAndGet();
							storeProgress();
						}
					}
				}
			});
			workers.add(worker);
			worker.start();
		}
		for (Thread worker : workers) {
			try {
				worker.join();
			} catch (InterruptedException ex) {
				// Passes the interrupt on to this part and to every worker, so the workers are
				// asked to stop as well.
				interrupt();
				for (Thread other : workers) {
					other.interrupt();
				}
			}
		}
	}

	/**
	 * @return true when the segment's file is complete
	 */
	private boolean downloadSegment(Segment segment) {
		File target = new File(segment.getFilePath());
		File partFile = new File(segment.getFilePath() + ".part");
		// Runs retries + 1 attempts: retries 2 gives attempts 0, 1 and 2. Only an IOException
		// leads to another attempt.
		for (long attempt = 0; attempt <= retries && !shouldStop(); attempt++) {
			HttpResponse response = null;
			InputStream in = null;
			RandomAccessFile out = null;
			try {
				response = new UserAgentHttpRequest().setUrl(segment.getUrl()).executeAsync();
				response.connect();
				int status = response.getResponseCode();
				// A non-200 reply fails the whole download at once instead of being retried.
				if (status != HttpURLConnection.HTTP_OK) {
					fail(statusCode(status));
					return false;
				}
				out = SinglePartDownloader.openFile(partFile.getAbsolutePath());
				// Truncates whatever an earlier attempt left in the .part file, since every
				// attempt fetches from byte 0.
				out.setLength(0);
				in = response.getInputStream();
				copy(in, out, 0, -1);
				if (shouldStop()) {
					return false;
				}
				// Closed before the rename so the file handle is released; closing it again in
				// finally has no further effect.
				out.close();
				if (!partFile.renameTo(target)) {
					fail(1001);
					return false;
				}
				return true;
			} catch (DownloadException ex) {
				fail(ex.getErrorCode());
				return false;
			} catch (MalformedURLException ex) {
				fail(2010);
				return false;
			} catch (InterruptedException ex) {
				return false;
			} catch (IOException ex) {
				// lost connection: fetch the segment again
			} catch (Exception ex) {
				fail(1000);
				return false;
			} finally {
				SinglePartDownloader.close(in);
				SinglePartDownloader.close(out);
				if (response != null) {
					response.close();
				}
			}
		}
		// When the attempts ended because of a stop, no error is reported; otherwise 2004 marks
		// the download as waiting for the network.
		if (!shouldStop()) {
			fail(2004);
		}
		return false;
	}

	private void storeProgress() {
		// The download id comes from the first segment, so an empty list stores nothing.
		if (!segments.isEmpty()) {
			AppDatabase.getSegmentProgress().setProgress(segments.get(0).getDownloadId(), done.get(), segments.size());
		}
	}
}
