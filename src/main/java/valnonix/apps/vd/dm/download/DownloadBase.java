package valnonix.apps.vd.dm.download;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * State of one download run: 1 pending, 2 running, 4 paused, 8 successful, 16 failed. Observers
 * are told of every change (state, sizes, path, end); the last notification comes from
 * {@link #finish()}.
 */
public abstract class DownloadBase extends Observable {

	private final long id;
	private final String url;
	private volatile String filePath;
	/**
	 * Starts pending (1) until the run sets running.
	 */
	private volatile int state = 1;
	private volatile int errorCode = 0;
	/**
	 * Atomic because part threads add to it at the same time.
	 */
	private final AtomicLong downloadedSize = new AtomicLong(0);
	private volatile long totalSize = 0;
	private volatile boolean stopped = false;
	private volatile boolean finished = false;

	public DownloadBase(long downloadId, String sourceUrl, String localFile) {
		this.id = downloadId;
		this.url = sourceUrl;
		this.filePath = localFile;
	}

	public abstract boolean isResumable();

	public abstract void execute();

	public long getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
		changed();
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
		changed();
	}

	public void setStateWithError(int state, int code) {
		// The code is set before the state, so observers told of the state see the code too.
		this.errorCode = code;
		setState(state);
	}

	/**
	 * Records the error; a task still running when it finishes then ends as failed.
	 */
	public void setErrorCode(int code) {
		this.errorCode = code;
		changed();
	}

	/**
	 * Ends the run as failed with the given code, unless a stop was requested: a stopped task is
	 * paused, not failed, whatever its parts report while they are cut off.
	 */
	public void fail(int code) {
		// After stop, errors from parts being cut off are ignored; finish() then makes the task
		// paused.
		if (stopped) {
			return;
		}
		setStateWithError(16, code);
	}

	public int getFailureCode() {
		return errorCode;
	}

	public long getDownloadedSize() {
		return downloadedSize.get();
	}

	public void setDownloadedSize(long size) {
		downloadedSize.set(size);
		changed();
	}

	/**
	 * Called by the part threads at once.
	 */
	public void addDownloaded(long count) {
		downloadedSize.addAndGet(count);
		changed();
	}

	public long getTotalSize() {
		return totalSize;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
		changed();
	}

	/**
	 * Asks the run to stop (pause or cancel); the parts see it through their callback.
	 */
	public void stop() {
		// Does not notify observers; the run sees the flag and ends, and finish() reports it.
		stopped = true;
	}

	public boolean isStopped() {
		return stopped;
	}

	/**
	 * True when the parts ran to their end with neither a stop nor an error.
	 */
	public boolean isCompleted() {
		// Does not read the state: a run that never started and was never stopped counts as
		// completed.
		return !stopped && errorCode == 0;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Ends the run: a task still pending or running becomes paused when stopped, failed when an
	 * error was recorded (1000 when none was), and the observers get the final state. Only the
	 * first call counts.
	 */
	public void finish() {
		// Only the flag is under the lock, so concurrent calls notify once and observers run
		// unlocked.
		synchronized (this) {
			if (finished) {
				return;
			}
			finished = true;
		}
		// Stopped while running becomes 4; running with no error becomes 16 with 1000; a run
		// already at 8 or 16 keeps it.
		if (state == 1 || state == 2) {
			if (stopped) {
				state = 4;
			} else {
				state = 16;
				if (errorCode == 0) {
					errorCode = 1000;
				}
			}
		}
		changed();
	}

	private void changed() {
		// Observable notifies only after setChanged; observers run at once on the calling thread.
		setChanged();
		notifyObservers();
	}
}
