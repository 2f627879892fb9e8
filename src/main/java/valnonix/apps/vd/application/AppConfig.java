package valnonix.apps.vd.application;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's shared executors for AsyncTask.executeOnExecutor.
 */
public class AppConfig {
    /**
     * Short general tasks, such as loading a playlist or checking the storage.
     */
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;

    /**
     * Checks of the media found on pages; each waits on the network, so they get threads as
     * needed.
     */
    public static final Executor BACKGROUND_EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Thumbnails of the file list, two at a time.
     */
    public static final Executor THUMBNAIL_EXECUTOR = Executors.newFixedThreadPool(2);

    /**
     * Serial: pastes and deletes must not interleave.
     */
    public static final Executor FILE_OPERATION_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The PIN lock's hide and unhide walk over the same files, so they share the serial file
     * executor.
     */
    public static final Executor PIN_LOCK_EXECUTOR = FILE_OPERATION_EXECUTOR;
}
