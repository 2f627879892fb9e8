package valnonix.apps.vd.dm;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.fileops.TempFileCleaner;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.pinlock.PinLockNames;
import valnonix.apps.libcommon.ratelimit.RateUsTracker;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.download.DownloadTask;
import valnonix.apps.vd.dm.job.OnBatteryChargedJobService;
import valnonix.apps.vd.dm.job.OnConnectionAvailableJob;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.dm.receiver.ConnectivityChangeReceiver;
import valnonix.apps.vd.dm.receiver.PowerConnectDisconnectReceiver;
import valnonix.apps.vd.helper.BatteryStatus;
import valnonix.apps.vd.helper.ConnectionUtil;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.notification.DownloadNotifications;

/**
 * The download manager. Callers make a new controller for each call, so all its state is
 * process-wide (static): the downloads are rows in the repository, kept current while a task runs
 * (the download list re-reads them), and each task runs on a pool of
 * {@link AppSettings#getMaxActiveDownloads()} threads. Answers and progress go out as
 * {@link DownloadBroadcasts}. Every method returns at once; stopping and deleting happen off the
 * calling thread.
 * <p>
 * The rules: a download runs only while the connection is allowed
 * ({@link ConnectionUtil#isDownloadAllowed()}), the battery is not low and unplugged
 * ({@link BatteryStatus#isUnpluggedAndLow()}) and the download folder can be written. Otherwise it
 * waits: status 16 with code {@link #WAITING_FOR_NETWORK}, {@link #WAITING_FOR_BATTERY} or
 * {@link #WAITING_FOR_STORAGE} (what {@link DownloadItem#isWaitingForNetwork()} and its siblings
 * read), and the job that fits is scheduled. Connectivity, power, the jobs, the settings and the
 * app coming to the foreground apply the rules again.
 */
public class DownloadController {

	private static final String LOG_TAG = "DownloadController";

	/**
	 * Progress is stored and broadcast at most this often per download (the row held in memory
	 * always has the bytes); state changes always.
	 */
	private static final long PROGRESS_INTERVAL_MS = 100;

	/**
	 * How long a cancel or restart waits for the stopped task to end.
	 */
	private static final long STOP_WAIT_MS = 30000;

	public static final int WAITING_FOR_NETWORK = 2004;
	public static final int WAITING_FOR_BATTERY = 2005;
	public static final int WAITING_FOR_STORAGE = 2006;

	/**
	 * The task of each download that is queued or running.
	 */
	private static final Map<Long, DownloadTask> tasks = new ConcurrentHashMap<Long, DownloadTask>();

	/**
	 * Time in ms of the last stored progress per download; the entry is dropped when its task
	 * ends.
	 */
	private static final Map<Long, Long> lastProgress = new ConcurrentHashMap<Long, Long>();

	/**
	 * One thread runs the waits and deletions of cancel and restart in the order they were asked.
	 */
	private static final ExecutorService control = Executors.newSingleThreadExecutor();

	/**
	 * Built on first use with the maximum set then; a later change of the setting does not resize
	 * it.
	 */
	private static ExecutorService pool;

	private static boolean initialized = false;

	/**
	 * Tasks stopped by a rule, with the code they wait under once they have ended.
	 */
	private static final Map<DownloadTask, Integer> waitReasons = new ConcurrentHashMap<DownloadTask, Integer>();

	/**
	 * The application the run-time receivers are registered with.
	 */
	private static Context receiversContext;

	/**
	 * What the last charger broadcast told (null before one came): the broadcast may come before
	 * the battery status reads the change.
	 */
	private static volatile Boolean powerConnected;

	/**
	 * A single observer for all tasks; it runs on whichever thread changed the task.
	 */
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
		Context context = MyApplication.getInstance();
		DownloadNotifications.createChannel(context);
		// Runs before the once-only check, so a new application instance still gets its receivers.
		registerReceivers(context);
		synchronized (DownloadController.class) {
			if (initialized) {
				return;
			}
			initialized = true;
		}
		for (DownloadItem item : getDownloads()) {
			// Status 2 with no task here means the process that ran it is gone; it goes back to
			// queued (1).
			if (item.getStatus() == 2 && !tasks.containsKey(item.getId())) {
				item.setStatus(1);
				AppDatabase.downloads().update(item);
			}
		}
		startPending();
	}

	/**
	 * The app came to the foreground: the rules are applied again, so what is queued or waiting
	 * and may run now starts.
	 */
	public void resume() {
		applyRules();
		updateProgressNotification();
	}

	public List<DownloadItem> getDownloads() {
		return AppDatabase.downloads().getAll();
	}

	public void addDownload(String url) {
		addDownload(null, url);
	}

	/**
	 * Adds a download of url under the given file name (from the URL when empty), made unique in
	 * the download folder (for a stream, its merged .ts as well), and starts it when a slot is free.
	 */
	public void addDownload(String filename, String url) {
		// A name of only spaces counts as empty.
		String name = (filename == null || filename.trim().isEmpty()) ? UrlFileUtils.resolveFileName(url) : filename;
		String root = AppSettings.getDownloadDirectoryRoot();
		new File(root).mkdirs();
		boolean stream = UrlFileUtils.isM3u8File(url);
		File file;
		try {
			file = FileUtils.generateUniqueFile(root, name);
			String baseName = FileUtils.getBaseName(name);
			// A stream ends as a .ts beside its path, so " (n)" goes before the extension until
			// that .ts is free too: with a.ts present, a.m3u8 becomes a (1).m3u8, then a (2).m3u8.
			for (int n = 1; stream && new File(root, FileUtils.withExtension(FileUtils.getBaseName(file.getName()), "ts")).exists(); n++) {
				file = FileUtils.generateUniqueFile(root, baseName + " (" + n + ")" + name.substring(baseName.length()));
			}
		} catch (java.io.IOException ex) {
			// An unreachable folder keeps the plain name; the storage rule then makes it wait.
			file = new File(root, name);
		}

		if (!stream) {
			// The empty file holds the name; an HLS download uses the path as its segment folder.
			try {
				file.createNewFile();
			} catch (java.io.IOException ex) {
				Logger.error(LOG_TAG, "Cannot create " + file, ex);
			}
		}

		DownloadItem item;
		// Id and insert share the class lock, so two adds cannot both take the same highest id
		// plus one.
		synchronized (DownloadController.class) {
			item = new DownloadItem(nextId(), file.getName(), url, file.getAbsolutePath(), stream);
			item.setStatus(1);
			AppDatabase.downloads().add(item);
		}
		// Sent before enqueue, so OK also goes out for a download that will wait under a rule.
		send(DownloadBroadcasts.ACTION_START_RESPONSE, DownloadBroadcasts.ResponseStatus.OK);
		enqueue(item);
	}

	/**
	 * Pauses a running download (when it can be resumed) or a queued one.
	 */
	public void pause(DownloadItem download) {
		long id = download.getId();
		DownloadTask task = tasks.get(id);
		// Only a running task that cannot resume refuses; a queued task can always be paused.
		if (task != null && task.getState() == 2 && !task.isResumable()) {
			send(DownloadBroadcasts.ACTION_PAUSE_RESPONSE, DownloadBroadcasts.ResponseStatus.PAUSE_NOT_SUPPORTED);
			return;
		}
		if (task != null) {
			// The task writes status 4 when it ends; a task still waiting in the pool ends at once.
			waitReasons.remove(task);
			task.stop();
			// A task still waiting in the pool gets its paused row now; runTask skips it on the
			// stop flag.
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
		DownloadItem item = AppDatabase.downloads().get(id);
		// Status 1 is accepted too, so a queued row with no task can be started again.
		boolean canResume = item != null && !tasks.containsKey(id) && (item.getStatus() == 4 || item.getStatus() == 16 || item.getStatus() == 1);
		if (canResume) {
			item.setStatus(1);
			item.setErrorCode(0);
			AppDatabase.downloads().update(item);
			enqueue(item);
		}
		send(DownloadBroadcasts.ACTION_RESUME_RESPONSE, canResume ? DownloadBroadcasts.ResponseStatus.OK : DownloadBroadcasts.ResponseStatus.NOK);
	}

	/**
	 * Starts a download again from nothing: its partial data, chunks and segments are dropped.
	 */
	public void restart(DownloadItem download) {
		final long id = download.getId();
		// Taken out of the map first, so onTaskChanged ignores the old task and enqueue can put a
		// new one for the id.
		final DownloadTask task = tasks.remove(id);
		stopTask(task);
		control.execute(new Runnable() {
			@Override
			public void run() {
				// Data is dropped only once the old parts stop writing, or after STOP_WAIT_MS.
				awaitEnd(task);
				DownloadItem item = AppDatabase.downloads().get(id);
				if (item == null) {
					return;
				}
				dropData(item);
				item.setStatus(1);
				item.setErrorCode(0);
				item.setDownloadedBytes(0);
				item.setTotalBytes(0);
				item.setSize(0);
				AppDatabase.downloads().update(item);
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
		// Read before removal: the cleanup needs the path and the status.
		final DownloadItem item = AppDatabase.downloads().get(id);
		AppDatabase.downloads().remove(id);
		send(DownloadBroadcasts.ACTION_STOP_RESPONSE, DownloadBroadcasts.ResponseStatus.OK);
		control.execute(new Runnable() {
			@Override
			public void run() {
				awaitEnd(task);
				// A finished file (8) stays; only its chunks and segment progress go. A row
				// already gone takes this branch too.
				if (item != null && item.getStatus() != 8) {
					dropData(item);
				} else {
					AppDatabase.chunks().removeChunks(id);
					AppDatabase.getSegmentProgress().remove(id);
				}
			}
		});
	}

	/**
	 * A scheduled job found its condition met (0: an allowed network, 1: charging, or a changed
	 * threshold): the rules are applied again, then the job is told its work is over.
	 */
	public void onJobStarted(int jobId) {
		applyRules();
		// Sent after the rules ran, so the job ends with the downloads already queued or waiting.
		Intent intent = new Intent(DownloadBroadcasts.ACTION_JOB_FINISHED);
		intent.putExtra(DownloadBroadcasts.SCHEDULED_JOB_ID_PARAM, jobId);
		sendIntent(intent);
	}

	/**
	 * A job's condition was lost before its work was over: what runs against the rules waits
	 * again.
	 */
	public void onJobStopped(int jobId) {
		applyRules();
	}

	/**
	 * The network changed: downloads stop or go on by the network rule.
	 */
	public void onConnectivityChanged() {
		applyRules();
	}

	/**
	 * The charger was plugged in or out: downloads stop or go on by the battery rule.
	 */
	public void setPowerConnected(boolean connected) {
		powerConnected = connected;
		applyRules();
	}

	/**
	 * The threshold changed: the battery job runs at once and applies it.
	 */
	public void applyBatteryThreshold() {
		// Jobs need JobScheduler, from Lollipop on; older systems apply the rules at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			OnBatteryChargedJobService.forceScheduleJob();
		} else {
			applyRules();
		}
	}

	/**
	 * Wi-Fi only or any network: the rules are applied again (a connection job scheduled then asks
	 * for the network type the setting now names).
	 */
	public void applyDownloadInterface() {
		applyRules();
	}

	/**
	 * The progress notification follows its setting at once; the finished and error ones read
	 * theirs when they are due.
	 */
	public void applyNotificationSettings() {
		updateProgressNotification();
	}

	/**
	 * The code a download waits under now (0 when it may run): network, then battery, then storage.
	 */
	private static int getWaitReason() {
		if (!ConnectionUtil.isDownloadAllowed()) {
			return WAITING_FOR_NETWORK;
		}
		// Read once. Before any charger broadcast the battery status decides; after one, plugged
		// never waits and unplugged waits below the threshold.
		Boolean plugged = powerConnected;
		if (plugged == null ? BatteryStatus.isUnpluggedAndLow() : !plugged && BatteryStatus.isBelowThreshold()) {
			return WAITING_FOR_BATTERY;
		}
		File root = new File(AppSettings.getDownloadDirectoryRoot());
		// mkdirs is tried only when the folder is missing; a folder that cannot be written waits
		// as well.
		if (!(root.isDirectory() || root.mkdirs()) || !root.canWrite()) {
			return WAITING_FOR_STORAGE;
		}
		return 0;
	}

	/**
	 * Running and queued tasks stop and wait when a rule forbids them; else the waiting downloads
	 * are queued again and what is queued starts.
	 */
	private static void applyRules() {
		int reason = getWaitReason();
		if (reason != 0) {
			// Queued and running tasks alike; hold skips those already finished.
			for (DownloadTask task : tasks.values()) {
				hold(task, reason);
			}
			for (DownloadItem item : AppDatabase.downloads().getAll()) {
				// Rows already waiting take the current reason, so they match the job scheduled
				// below.
				if (isWaiting(item) && item.getErrorCode() != reason) {
					item.setErrorCode(reason);
					AppDatabase.downloads().update(item);
				}
			}
			// A job only when something waits under this reason, as a row or as a held task still
			// ending.
			if (hasWaiting(reason)) {
				scheduleJob(reason);
			}
			return;
		}
		for (DownloadItem item : AppDatabase.downloads().getAll()) {
			// A waiting row whose task is still ending is left to that task's end.
			if (isWaiting(item) && !tasks.containsKey(item.getId())) {
				item.setStatus(1);
				item.setErrorCode(0);
				AppDatabase.downloads().update(item);
			}
		}
		startPending();
	}

	/**
	 * Stops a task for a rule; it ends waiting under the reason (see onTaskChanged).
	 */
	private static void hold(DownloadTask task, int reason) {
		if (task.isFinished()) {
			return;
		}
		// Put before stop, so the final notification of the task finds the reason.
		waitReasons.put(task, reason);
		task.stop();
		// A task not yet started gets its waiting row now; a running one gets it when it ends.
		if (task.getState() == 1) {
			setWaiting(task.getId(), reason);
		}
	}

	private static void setWaiting(long id, int reason) {
		DownloadItem item = AppDatabase.downloads().get(id);
		if (item != null) {
			item.setStatus(16);
			item.setErrorCode(reason);
			AppDatabase.downloads().update(item);
		}
	}

	private static boolean isWaiting(DownloadItem item) {
		return item.isWaitingForNetwork() || item.isWaitingForBattery() || item.isWaitingForStorage();
	}

	private static boolean hasWaiting(int reason) {
		for (DownloadItem item : AppDatabase.downloads().getAll()) {
			if (item.getStatus() == 16 && item.getErrorCode() == reason) {
				return true;
			}
		}
		return waitReasons.containsValue(reason);
	}

	/**
	 * The job that ends the wait: an allowed network, or the charger. Storage has none; the next
	 * change or the app's return to the foreground looks again.
	 */
	private static void scheduleJob(int reason) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}
		if (reason == WAITING_FOR_NETWORK) {
			OnConnectionAvailableJob.scheduleJob();
		} else if (reason == WAITING_FOR_BATTERY) {
			OnBatteryChargedJobService.scheduleJob();
		}
	}

	/**
	 * Connectivity and charger broadcasts no longer reach receivers named in the manifest, so
	 * they are registered here, once with each application.
	 */
	private static synchronized void registerReceivers(Context context) {
		// The same application twice registers nothing new. A new registration forgets the charger
		// state, so the battery status decides until the next broadcast.
		if (receiversContext == context) {
			return;
		}
		receiversContext = context;
		powerConnected = null;
		context.registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
		power.addAction(Intent.ACTION_POWER_DISCONNECTED);
		context.registerReceiver(new PowerConnectDisconnectReceiver(), power);
	}

	/**
	 * The ongoing notification of the tasks that run; one thread at a time, so the last call
	 * shows the last state.
	 */
	private static synchronized void updateProgressNotification() {
		int running = 0;
		long downloaded = 0;
		long total = 0;
		boolean sizeUnknown = false;
		for (DownloadTask task : tasks.values()) {
			// One running task of unknown size sends a total of 0: with 10 MB known and one
			// unknown, 0 goes out.
			if (task.getState() == 2 && !task.isFinished()) {
				running++;
				downloaded += task.getDownloadedSize();
				total += task.getTotalSize();
				sizeUnknown |= task.getTotalSize() <= 0;
			}
		}
		DownloadNotifications.showProgress(MyApplication.getInstance(), running, downloaded, sizeUnknown ? 0 : total);
	}

	private static void startPending() {
		for (DownloadItem item : AppDatabase.downloads().getAll()) {
			if (item.getStatus() == 1 && !tasks.containsKey(item.getId())) {
				enqueue(item);
			}
		}
	}

	private static void enqueue(DownloadItem item) {
		int reason = getWaitReason();
		if (reason != 0) {
			setWaiting(item.getId(), reason);
			scheduleJob(reason);
			return;
		}
		final DownloadTask task = new DownloadTask(item.getId(), item.getUrl(), item.getFilePath(), AppSettings.getMaxConnections(), observer);
		// One task per id; when another got in first, this one is dropped without running.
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
			// A setting of 0 or less still gives one thread.
			pool = Executors.newFixedThreadPool(Math.max(1, AppSettings.getMaxActiveDownloads()));
		}
		return pool;
	}

	private static void runTask(DownloadTask task) {
		try {
			// A task replaced by cancel or restart, or stopped while queued, does not run; finally
			// still ends it.
			if (tasks.get(task.getId()) != task || task.isStopped()) {
				return;
			}
			// Checked again here: the rules may have changed while the task was queued.
			int reason = getWaitReason();
			if (reason != 0) {
				hold(task, reason);
				scheduleJob(reason);
				return;
			}
			task.execute();
		} catch (RuntimeException ex) {
			Logger.error(LOG_TAG, "Download " + task.getId() + " ended with " + ex.getMessage(), ex);
			// A RuntimeException ends the task as failed with 1000; finish always runs so the id
			// is freed.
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
		Integer waitReason = null;
		DownloadItem item;
		synchronized (DownloadController.class) {
			// A cancelled or restarted task is no longer in the map, so its notices are dropped.
			if (tasks.get(id) != task) {
				return;
			}
			item = AppDatabase.downloads().get(id);
			if (item == null) {
				return;
			}
			// Row status and task state use the same codes, so they compare directly; a new path
			// counts as a change.
			boolean stateChanged = item.getStatus() != task.getState() || !task.getFilePath().equals(item.getFilePath());
			long now = System.currentTimeMillis();
			Long last = lastProgress.get(id);
			// Notices at 0, 40 and 120 ms after the last stored one store only at 0 and 120; an
			// end or a state change always stores.
			if (!ended && !stateChanged && last != null && now - last < PROGRESS_INTERVAL_MS) {
				// The row held in memory still gets the bytes: a stream may stall after this.
				item.setDownloadedBytes(task.getDownloadedSize());
				return;
			}
			lastProgress.put(id, now);

			item.setStatus(task.getState());
			item.setErrorCode(task.getFailureCode());
			item.setFilePath(task.getFilePath());
			// The row shows the file's name: a corrected type, a merged stream's .ts, a free hidden name.
			item.setName(PinLockNames.unhideName(FileUtils.getName(task.getFilePath())));
			item.setDownloadedBytes(task.getDownloadedSize());
			item.setTotalBytes(task.getTotalSize());
			if (task.getTotalSize() > 0) {
				item.setSize(task.getTotalSize());
			}
			// A finished file of unknown length: downloaded 5000, total 0 stores total 5000.
			if (ended && task.getState() == 8 && task.getTotalSize() <= 0) {
				// A file of unknown length is as long as what came.
				item.setTotalBytes(task.getDownloadedSize());
			}
			if (ended) {
				waitReason = waitReasons.remove(task);
			}
			// Only a rule-stopped task that ended paused waits; one that failed or finished keeps
			// that state.
			if (waitReason != null && task.getState() == 4) {
				// Stopped by a rule: it waits, and goes on when the rule allows it.
				item.setStatus(16);
				item.setErrorCode(waitReason);
			}
			AppDatabase.downloads().update(item);

			if (ended) {
				// Removes only this task, not a newer one put under the id.
				tasks.remove(id, task);
				lastProgress.remove(id);
				if (task.getState() != 4) {
					// A paused or waiting stream keeps its segment progress for its row.
					AppDatabase.getSegmentProgress().remove(id);
				}
			}
		}

		// Notification and broadcasts run outside the class lock.
		updateProgressNotification();
		if (!ended) {
			send(DownloadBroadcasts.ACTION_PROGRESS, null);
		} else if (task.getState() == 8) {
			AppDatabase.chunks().removeChunks(id);
			MyApplication.getInstance().getMediaScanner().scan(task.getFilePath());
			new RateUsTracker(MyApplication.getInstance()).recordPositiveAction();
			DownloadNotifications.showFinished(MyApplication.getInstance(), item);
			send(DownloadBroadcasts.ACTION_DOWNLOAD_FINISHED, null);
		} else if (task.getState() == 16) {
			DownloadNotifications.showError(MyApplication.getInstance(), item);
			send(DownloadBroadcasts.ACTION_ERROR, null);
		} else {
			send(DownloadBroadcasts.ACTION_PROGRESS, null);
		}
	}

	private static void stopTask(DownloadTask task) {
		if (task != null) {
			task.stop();
		}
	}

	/**
	 * Waits (off the main thread) until a stopped task has ended, so its parts no longer write.
	 */
	private static void awaitEnd(DownloadTask task) {
		long deadline = System.currentTimeMillis() + STOP_WAIT_MS;
		// State 1 counts as ended: a task that never started writes nothing. An interrupt ends the
		// wait early.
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
		AppDatabase.chunks().removeChunks(item.getId());
		AppDatabase.getSegmentProgress().remove(item.getId());
	}

	private static long nextId() {
		// Highest stored id plus one, 1 when there are none; the id of a removed newest download
		// is given again.
		long max = 0;
		for (DownloadItem item : AppDatabase.downloads().getAll()) {
			max = Math.max(max, item.getId());
		}
		return max + 1;
	}

	private static void setStatus(long id, int status) {
		DownloadItem item = AppDatabase.downloads().get(id);
		if (item != null) {
			item.setStatus(status);
			AppDatabase.downloads().update(item);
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
		// Limited to this app's own receivers.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
