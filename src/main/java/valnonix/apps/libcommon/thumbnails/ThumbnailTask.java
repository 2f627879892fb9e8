/*
 * AsyncTask that fetches a thumbnail through ThumbnailLoader on a background thread and sets it on
 * an ImageView when done. The view is held weakly, and both stages skip work once the view is
 * collected or the task is cancelled. isFinished reports whether the task has completed or been
 * cancelled.
 */
package valnonix.apps.libcommon.thumbnails;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.file.MimeTypes.FileType;

public class ThumbnailTask extends AsyncTask<Void, Void, Drawable> {

    private final static String TAG = "ThumbnailTask";

    private File file;
    private FileType mediaType;
    /**
     * Weak, so a pending task does not keep a discarded view alive.
     */
    private WeakReference<ImageView> imageViewRef;
    private ThumbnailLoader loader;
    private Drawable placeholder;
    private boolean finished;

    public ThumbnailTask(File file, FileType mediaType, ImageView imageView, ThumbnailLoader loader, Drawable placeholder) {
        this.file = file;
        this.mediaType = mediaType;
        this.imageViewRef = new WeakReference<>(imageView);
        this.loader = loader;
        this.placeholder = placeholder;
        this.finished = false;
    }

    public boolean isFinished() {
        return finished || isCancelled();
    }

    @Override
    protected Drawable doInBackground(Void... params) {
        try {
            if (isTargetAlive()) {
                // get blocks the background thread until the load completes; a load that throws
                // arrives as an ExecutionException and is logged below.
                return loader.load(file, mediaType, placeholder).get();
            }
        } catch (InterruptedException e) {
            // Ignore
        } catch (Exception e) {
            Logger.error(TAG, "Exception while extracting thumbnail: " + file, e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        showDrawable(drawable);
    }

    /**
     * Marks the task finished even when nothing is shown, as with a null drawable or a collected
     * view.
     */
    protected void showDrawable(Drawable drawable) {
        if (drawable != null && isTargetAlive()) {
            imageViewRef.get().setImageDrawable(drawable);
        }
        finished = true;
    }

    private boolean isTargetAlive() {
        return !isCancelled() && imageViewRef.get() != null;
    }
}
