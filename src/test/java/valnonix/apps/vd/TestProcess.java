package valnonix.apps.vd;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.vd.adblock.AdBlockSettings;
import valnonix.apps.vd.adblock.MinerBlockSettings;
import valnonix.apps.vd.adblock.filter.FilterLoader;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.libcommon.lifecycle.LifecycleTracker;
import valnonix.apps.libcommon.pinlock.PinLockManager;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.dialogs.MinerBlockDialogState;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.download.DownloadTask;
import valnonix.apps.vd.filters.FilterManager;
import valnonix.apps.vd.filters.MinerFilterManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric keeps static state from test to test, while each test has a new application; this
 * gives each test the state of a new process on its own application.
 */
public class TestProcess {

    /**
     * The settings held in statics read this test's preferences; database and filter stores
     * start empty (the database with its default EasyList row).
     */
    public static void freshStart() throws Exception {
        // This must run before anything reads settings, the database or the PIN lock. Statics keep
        // whatever an earlier test's application and preferences left in them.
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        setStatic(AppContext.class, "application", app);
        setStatic(AppContext.class, "preferences", prefs);
        // The store objects stay in place, and only the preferences each one reads are swapped.
        // Code that already holds a store therefore sees this test's preferences.
        rebind(AppSettings.class, "settings", prefs);
        rebind(AdBlockSettings.class, "settings", prefs);
        rebind(MinerBlockSettings.class, "settings", prefs);
        // This state lives in its own named preferences file, not in the default preferences.
        rebind(MinerBlockDialogState.class, "prefs", app.getSharedPreferences("dialogStateSettings", Context.MODE_PRIVATE));
        // The activity callbacks go to this test's application, with its own foreground listener.
        setStatic(LifecycleTracker.class, "callbacks", null);
        LifecycleTracker.register(app);
        MyApplication.getInstance().registerListener(MyApplication.getInstance());
        // A PIN lock the start-up made from earlier preferences listens to the old dispatcher.
        setStatic(PinLockManager.class, "pinLock", null);
        setStatic(PinLockManager.class, "instance", null);
        restart();
    }

    /**
     * Drops the running downloads, the open database and the filter stores, as a new process would.
     */
    public static void restart() throws Exception {
        // Loader work still queued finishes against the old stores before they are dropped.
        drain();
        stopDownloads();
        // The database is closed while it can still be reached. Once the instance is nulled,
        // nothing holds it to close it.
        DatabaseHelper.getInstance().close();
        setStatic(DatabaseHelper.class, "instance", null);
        setStatic(AppDatabase.class, "instance", null);
        setStatic(FilterManager.class, "instance", null);
        setStatic(MinerFilterManager.class, "instance", null);
    }

    /**
     * Stops the controller's tasks and waits for them to end, so none writes into the next
     * database; its queue, pool and start-up flag are those of a new process.
     */
    @SuppressWarnings("unchecked")
    private static void stopDownloads() throws Exception {
        // Each task is stopped before its pool is shut down, so the pool's interrupt is not the
        // only thing ending it.
        for (DownloadTask task : ((Map<Long, DownloadTask>) getStatic(DownloadController.class, "tasks")).values()) {
            task.stop();
        }
        ExecutorService pool = (ExecutorService) getStatic(DownloadController.class, "pool");
        if (pool != null) {
            pool.shutdownNow();
            // This waits at most 20 seconds. The pool is cleared whether or not its tasks have
            // ended by then.
            pool.awaitTermination(20, TimeUnit.SECONDS);
            setStatic(DownloadController.class, "pool", null);
        }
        ((ExecutorService) getStatic(DownloadController.class, "control")).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(40, TimeUnit.SECONDS);
        for (String name : new String[]{"tasks", "lastProgress", "waitReasons"}) {
            ((Map<?, ?>) getStatic(DownloadController.class, name)).clear();
        }
        setStatic(DownloadController.class, "initialized", false);
    }

    /**
     * Waits until the loaders' queued work has run.
     */
    public static void drain() throws Exception {
        Field executor = FilterLoader.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get(20, TimeUnit.SECONDS);
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // This is a wall-clock deadline, not the looper's clock. Background threads need real time
        // to finish.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < deadline) {
            // Idling runs the main-thread posts the condition may wait on. The sleep then gives
            // other threads a turn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The condition is checked once more, so the result is true exactly when it holds at the
        // end, even if it turned true on the last pass.
        return condition.call();
    }

    /**
     * The static must hold a non-null object whose own class declares a field named prefs.
     * getDeclaredField does not search superclasses.
     */
    private static void rebind(Class<?> owner, String name, SharedPreferences prefs) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object store = field.get(null);
        Field target = store.getClass().getDeclaredField("prefs");
        target.setAccessible(true);
        target.set(store, prefs);
    }

    /**
     * Only fields declared on this class itself are found. A renamed field throws
     * NoSuchFieldException.
     */
    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * A static final field cannot be set this way, even after setAccessible; Field.set throws
     * IllegalAccessException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
