package valnonix.apps.vd.dm;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.file.TempFileCleaner;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AdBlockRepository;
import valnonix.apps.vd.dm.download.DownloadTask;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helper.UrlFileUtils;

/**
 * The download manager. Callers make a new controller for each call, so all its state is
 * process-wide (static): the downloads are rows in the repository, kept current while a task runs
 * (the download list re-reads them), and each task runs on a pool of
 * {@link AppSettings#getMaxActiveDownloads()} threads. Answers and progress go out as
 * {@link DownloadBroadcasts}. Every method returns at once; stopping and deleting happen off the
 * calling thread.
 */
public class DownloadController {

	private static final String LOG_TAG = "DownloadController";

	/**
	 * Progress is written and broadcast at most this often per download; state changes always.
	 */
	private static final long PROGRESS_INTERVAL_MS = 100;

	/**
	 * How long a cancel or restart waits for the stopped task to end.
	 */
	private static final long STOP_WAIT_MS = 30000;

	/**
	 * The task of each download that is queued or running.
	 */
	private static final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<Long, DownloadTask>();

	private static final Map<Long, Long> lastProgress = new ConcurrentHashMap<Long, Long>();

	private static final ExecutorService control = Executors.newSingleThreadExecutor();

	private static ExecutorService pool;

	private static boolean initialized = false;

	private static final Observer observer = new Observer() {
		@Override
		public void update(Observable observable, Object arg) {
			onTaskChanged((DownloadTask) observable);
		}
	};

	public DownloadController() {
	}

	/**
	 * At start-up: downloads left running by a killed process are queued again, and the queued
	 * ones start.
	 */
	public void init() {
		synchronized (DownloadController.class) {
			if (initialized) {
				return;
			}
			initialized = true;
		}
		for (DownloadItem item : getDownloads()) {
			if (item.getStatus() == 2 && !tasks.containsKey(item.getId())) {
				item.setStatus(1);
				AdBlockRepository.downloads().update(item);
			}
		}
		// Hooks of the download rules (issue 9): notification channel, run-time receivers for
		// connectivity and power.
		startPending();
	}

	/**
	 * The app came to the foreground: start what is queued.
	 */
	public void resume() {
		startPending();
	}

	public List<DownloadItem> getDownloads() {
		return AdBlockRepository.downloads().getAll();
	}

	public void addDownload(String url) {
		addDownload(null, url);
	}

	/**
	 * Adds a download of url under the given file name (from the URL when empty), made unique in
	 * the download folder, and starts it when a slot is free.
	 */
	public void addDownload(String filename, String url) {
		String name = (filename == null || filename.trim().isEmpty()) ? UrlFileUtils.resolveFileName(url) : filename;
		String root = AppSettings.getDownloadDirectoryRoot();
		new File(root).mkdirs();
		File file = FileUtils.createUniqueFile(root, name);

		boolean stream = UrlFileUtils.isArchiveFile(url);
		if (!stream) {
			// The empty file holds the name; an HLS download uses the path as its segment folder.
			try {
				file.createNewFile();
			} catch (java.io.IOException ex) {
				Logger.error(LOG_TAG, "Cannot create " + file, ex);
			}
		}

		DownloadItem item;
		synchronized (DownloadController.class) {
			item = new DownloadItem(nextId(), file.getName(), url, file.getAbsolutePath());
			item.setStatus(1);
			item.setStreamDownload(stream);
			AdBlockRepository.downloads().add(item);
		}
		send(DownloadBroadcasts.ACTION_START_RESPONSE, DownloadBroadcasts.ResponseStatus.OK);
		enqueue(item);
	}

	/**
	 * Pauses a running download (when it can be resumed) or a queued one.
	 */
	public void pause(DownloadItem download) {
		long id = download.getId();
		DownloadTask task = tasks.get(id);
		if (task != null && task.getState() == 2 && !task.isResumable()) {
			send(DownloadBroadcasts.ACTION_PAUSE_RESPONSE, DownloadBroadcasts.ResponseStatus.PAUSE_NOT_SUPPORTED);
			return;
		}
		if (task != null) {
			// The task writes status 4 when it ends; a task still waiting in the pool ends at once.
			task.stop();
			if (task.getState() == 1) {
				setStatus(id, 4);
			}
		} else if (download.getStatus() == 1) {
			setStatus(id, 4);
		}
		send(DownloadBroadcasts.ACTION_PAUSE_RESPONSE, DownloadBroadcasts.ResponseStatus.OK);
	}

	/**
	 * Queues a paused or failed download again; it goes on from what it has.
	 */
	public void resume(DownloadItem download) {
		long id = download.getId();
		DownloadItem item = AdBlockRepository.downloads().get(id);
		boolean canResume = item != null && !tasks.containsKey(id) && (item.getStatus() == 4 || item.getStatus() == 16 || item.getStatus() == 1);
		if (canResume) {
			item.setStatus(1);
			item.setErrorCode(0);
			AdBlockRepository.downloads().update(item);
			enqueue(item);
		}
		send(DownloadBroadcasts.ACTION_RESUME_RESPONSE, canResume ? DownloadBroadcasts.ResponseStatus.OK : DownloadBroadcasts.ResponseStatus.NOK);
	}

	/**
	 * Starts a download again from nothing: its partial data, chunks and segments are dropped.
	 */
	public void restart(DownloadItem download) {
		final long id = download.getId();
		final DownloadTask task = tasks.remove(id);
		stopTask(task);
		control.execute(new Runnable() {
			@Override
			public void run() {
				awaitEnd(task);
				DownloadItem item = AdBlockRepository.downloads().get(id);
				if (item == null) {
					return;
				}
				dropData(item);
				item.setStatus(1);
				item.setErrorCode(0);
				item.setDownloadedBytes(0);
				item.setTotalBytes(0);
				item.setSize(0);
				AdBlockRepository.downloads().update(item);
				send(DownloadBroadcasts.ACTION_RESUME_RESPONSE, DownloadBroadcasts.ResponseStatus.OK);
				enqueue(item);
			}
		});
	}

	/**
	 * Stops and removes a download; its partial data goes too (a finished file stays).
	 */
	public void cancel(DownloadItem download) {
		final long id = download.getId();
		final DownloadTask task = tasks.remove(id);
		stopTask(task);
		final DownloadItem item = AdBlockRepository.downloads().get(id);
		AdBlockRepository.downloads().remove(id);
		send(DownloadBroadcasts.ACTION_STOP_RESPONSE, DownloadBroadcasts.ResponseStatus.OK);
		control.execute(new Runnable() {
			@Override
			public void run() {
				awaitEnd(task);
				if (item != null && item.getStatus() != 8) {
					dropData(item);
				} else {
					AdBlockRepository.chunks().remove(id);
					AdBlockRepository.getDownloadQueue().remove(id);
				}
			}
		});
	}

	/**
	 * Hook of the scheduled jobs (issue 9 writes the rules): starts what is queued and tells the
	 * job its work is over.
	 */
	public void onJobStarted(int jobId) {
		startPending();
		Intent intent = new Intent(DownloadBroadcasts.JOB_FINISHED_ACTION);
		intent.putExtra(DownloadBroadcasts.SCHEDULED_JOB_ID_PARAM, jobId);
		sendIntent(intent);
	}

	/**
	 * Hook of the scheduled jobs (issue 9).
	 */
	public void onJobStopped(int jobId) {
	}

	/**
	 * Hook of the connectivity receiver (issue 9 writes the network rule).
	 */
	public void onConnectivityChanged() {
		startPending();
	}

	/**
	 * Hook of the power receiver (issue 9 writes the battery rule).
	 */
	public void setPowerConnected(boolean connected) {
		if (connected) {
			startPending();
		}
	}

	/**
	 * Hook of the settings (issue 9).
	 */
	public void applyBatteryThreshold() {
	}

	/**
	 * Hook of the settings (issue 9).
	 */
	public void applyDownloadInterface() {
	}

	/**
	 * Hook of the settings (issue 9).
	 */
	public void applyNotificationSettings() {
	}

	private static void startPending() {
		for (DownloadItem item : AdBlockRepository.downloads().getAll()) {
			if (item.getStatus() == 1 && !tasks.containsKey(item.getId())) {
				enqueue(item);
			}
		}
	}

	private static void enqueue(DownloadItem item) {
		final DownloadTask task = new DownloadTask(item.getId(), item.getUrl(), item.getFilePath(), AppSettings.getMaxConnections(), observer);
		if (tasks.putIfAbsent(item.getId(), task) != null) {
			return;
		}
		pool().execute(new Runnable() {
			@Override
			public void run() {
				runTask(task);
			}
		});
	}

	private static synchronized ExecutorService pool() {
		if (pool == null) {
			pool = Executors.newFixedThreadPool(Math.max(1, AppSettings.getMaxActiveDownloads()));
		}
		return pool;
	}

	private static void runTask(DownloadTask task) {
		try {
			if (tasks.get(task.getId()) != task || task.isStopped()) {
				return;
			}
			AdBlockRepository.runningDownloads().add(task.getId());
			task.execute();
		} catch (RuntimeException ex) {
			Logger.error(LOG_TAG, "Download " + task.getId() + " ended with " + ex.getMessage(), ex);
			task.setErrorCode(1000);
		} finally {
			task.finish();
		}
	}

	/**
	 * Observer of every task: writes its state to its row and tells the screens. Only the task
	 * the download still has counts (a cancelled or restarted one is let go).
	 */
	private static void onTaskChanged(DownloadTask task) {
		long id = task.getId();
		boolean ended = task.isFinished();
		synchronized (DownloadController.class) {
			if (tasks.get(id) != task) {
				return;
			}
			DownloadItem item = AdBlockRepository.downloads().get(id);
			if (item == null) {
				return;
			}
			boolean stateChanged = item.getStatus() != task.getState() || !task.getFilePath().equals(item.getFilePath());
			long now = System.currentTimeMillis();
			Long last = lastProgress.get(id);
			if (!ended && !stateChanged && last != null && now - last < PROGRESS_INTERVAL_MS) {
				return;
			}
			lastProgress.put(id, now);

			item.setStatus(task.getState());
			item.setErrorCode(task.getFailureCode());
			item.setFilePath(task.getFilePath());
			item.setDownloadedBytes(task.getDownloadedSize());
			item.setTotalBytes(task.getTotalSize());
			if (task.getTotalSize() > 0) {
				item.setSize(task.getTotalSize());
			}
			if (ended && task.getState() == 8 && task.getTotalSize() <= 0) {
				// A file of unknown length is as long as what came.
				item.setTotalBytes(task.getDownloadedSize());
			}
			AdBlockRepository.downloads().update(item);

			if (ended) {
				tasks.remove(id, task);
				lastProgress.remove(id);
				AdBlockRepository.runningDownloads().remove(id);
			}
		}

		if (!ended) {
			send(DownloadBroadcasts.ACTION_PROGRESS, null);
		} else if (task.getState() == 8) {
			AdBlockRepository.chunks().remove(id);
			MyApplication.getInstance().getAdsManager().scan(task.getFilePath());
			send(DownloadBroadcasts.DOWNLOAD_ACTION, null);
		} else if (task.getState() == 16) {
			send(DownloadBroadcasts.ACTION_ERROR, null);
		} else {
			send(DownloadBroadcasts.ACTION_PROGRESS, null);
		}
	}

	private static void stopTask(DownloadTask task) {
		if (task != null) {
			task.stop();
			AdBlockRepository.runningDownloads().remove(task.getId());
		}
	}

	/**
	 * Waits (off the main thread) until a stopped task has ended, so its parts no longer write.
	 */
	private static void awaitEnd(DownloadTask task) {
		long deadline = System.currentTimeMillis() + STOP_WAIT_MS;
		while (task != null && !task.isFinished() && task.getState() != 1 && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	/**
	 * Deletes the partial file or segment folder, the stored chunks and the segment progress.
	 */
	private static void dropData(DownloadItem item) {
		if (item.getFilePath() != null) {
			new TempFileCleaner(item.getFilePath()).clean();
		}
		AdBlockRepository.chunks().remove(item.getId());
		AdBlockRepository.getDownloadQueue().remove(item.getId());
	}

	private static long nextId() {
		long max = 0;
		for (DownloadItem item : AdBlockRepository.downloads().getAll()) {
			max = Math.max(max, item.getId());
		}
		return max + 1;
	}

	private static void setStatus(long id, int status) {
		DownloadItem item = AdBlockRepository.downloads().get(id);
		if (item != null) {
			item.setStatus(status);
			AdBlockRepository.downloads().update(item);
		}
	}

	private static void send(String action, DownloadBroadcasts.ResponseStatus status) {
		Intent intent = new Intent(action);
		if (status != null) {
			intent.putExtra(DownloadBroadcasts.RESPONSE_STATUS_PARAM, status.name());
		}
		sendIntent(intent);
	}

	private static void sendIntent(Intent intent) {
		Context context = MyApplication.getInstance();
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
