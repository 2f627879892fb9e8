/*
 * Turns media files into circular thumbnail drawables and caches them, one entry per File. load
 * checks a map of in-flight loads, then the shared MemoryCache. Otherwise it builds a task that
 * asks ThumbnailExtractor for a MediaStore thumbnail and falls back to decoding the file. The task
 * wraps the result in a RoundedBitmapDrawable and stores it in the cache. Tasks run on the thread
 * that calls load, which in ThumbnailTask is its background thread.
 */
package valnonix.apps.libcommon.thumbnails;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import valnonix.apps.libcommon.cache.MemoryCache;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.file.MimeTypes.FileType;

public class ThumbnailLoader {

    private MemoryCache<File, Drawable> cache;
    /**
     * Maps each file to the future of its running load; the task removes its own entry when
     * loading ends. Guarded by this object's lock.
     */
    private Map<File, Future<Drawable>> pendingLoads = new HashMap<>(4);

    private Resources resources;
    private ContentResolver resolver;
    private ThumbnailExtractor thumbnailCreator;
    private StoragePermissionChecker storagePermissions;

    public ThumbnailLoader(Context context, MemoryCache<File, Drawable> cache) {
        this.resources = context.getResources();
        this.resolver = context.getContentResolver();
        this.thumbnailCreator = new ThumbnailExtractor(context);
        this.storagePermissions = new StoragePermissionChecker(context);
        this.cache = cache;
    }

    /**
     * Synchronized, so at most one load runs at a time per loader. The task runs while the lock is
     * held, so the returned future is already complete. By then the task has also removed its own
     * pending entry through the reentrant lock.
     */
    public synchronized Future<Drawable> load(final File file, final FileType type, final Drawable placeholder) {
        if (pendingLoads.containsKey(file)) {
            return pendingLoads.get(file);
        }

        if (cache.contains(file)) {
            // Cached values, stored placeholders included, are returned through an already-run
            // FutureTask, so both branches give callers a Future.
            return loadFromCache(file);
        } else {
            FutureTask<Drawable> loadTask = createLoadTask(file, type, placeholder);
            pendingLoads.put(file, loadTask);
            loadTask.run();
            return loadTask;
        }
    }

    private synchronized void removePending(File file) {
        pendingLoads.remove(file);
    }

    private Future<Drawable> loadFromCache(final File file) {
        FutureTask<Drawable> loadTask =  new FutureTask<>(new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {
                return cache.get(file);
            }
        });
        loadTask.run();
        return loadTask;
    }

    private FutureTask<Drawable> createLoadTask(final File file, final FileType type, final Drawable placeholder) {
        return new FutureTask<>(new Callable<Drawable>() {
            @Override
            public Drawable call() throws Exception {
                Drawable drawable;
                try {
                    drawable = loadDrawable(file, type);
                } finally {
                    // Also when loadDrawable throws, so a later load of the file tries again.
                    removePending(file);
                }
                // A failed extraction caches the placeholder but returns null for this call; later
                // loads of the same file then get the placeholder from the cache without trying
                // again. An exception skips the cache and surfaces from Future.get as an
                // ExecutionException.
                cache.put(file, drawable != null ? drawable : placeholder);
                return drawable;
            }
        });
    }

    private Drawable loadDrawable(File file, FileType type) {
        Bitmap thumbnail = loadBitmap(file, type);
        if (thumbnail == null) {
            return null;
        } else {
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(resources, thumbnail);
            // Draws the bitmap clipped to a circle.
            roundDrawable.setCircular(true);
            return roundDrawable;
        }
    }

    private Bitmap loadBitmap(File file, FileType type) {
        Bitmap thumbnail = null;

        // The MediaStore is queried only with write permission, matching the check inside
        // ThumbnailExtractor. Any type other than IMAGE is treated as video here and below.
        if (storagePermissions.hasWritePermission()) {
            if (type == FileType.IMAGE) {
                thumbnail = thumbnailCreator.getMediaStoreImageThumbnail(resolver, file);
            } else {
                thumbnail = thumbnailCreator.getMediaStoreVideoThumbnail(resolver, file);
            }
        }

        // Falls back to decoding the file directly when the MediaStore has no entry or was
        // skipped.
        if (thumbnail == null) {
            if (type == FileType.IMAGE) {
                thumbnail = thumbnailCreator.getImageThumbnail(file);
            } else {
                thumbnail = thumbnailCreator.getVideoThumbnail(file);
            }
        }

        return thumbnail;
    }
}
