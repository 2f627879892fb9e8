/*
 * Hides or reveals every file under a directory by copying it to a name with or without the
 * ".plc_" prefix, then deleting the source. hideDirectory or unhideDirectory picks a per-file
 * callback and starts a fresh HiderTask, which walks the tree on the caller's executor. After the
 * walk, listener.onBackgroundSuccess runs on that worker thread. onPostExecute then either toasts
 * and logs the exception or calls onSuccess. The media scanner is updated for each moved file.
 */
package valnonix.apps.libcommon.pinlock;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.filesystem.FileWalker;
import valnonix.apps.libcommon.fileops.FileCopier;
import valnonix.apps.libcommon.filesystem.ContinueFilter;
import valnonix.apps.libcommon.filesystem.FileFilter;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.media.MediaScanner;

/**
 * Runs a FileWalker over a directory on the given executor: hideDirectory makes hidden copies and
 * unhideDirectory makes visible copies.
 */
public class DirectoryHider
{
	private final static String TAG = "DirectoryHider";
	private Context context;
	private MediaScanner mediaScanner;
	private Executor executor;
	private String directoryPath;
	/**
	 * The four-argument constructor substitutes a NoOpListener, so the task can call the listener
	 * without null checks.
	 */
	private HiderListener listener;

	public interface HiderListener
	{
		void onBackgroundSuccess();

		void onSuccess();
	}

	public DirectoryHider(Context context, MediaScanner mediaScanner, Executor executor, String directoryPath)
	{
		this(context, mediaScanner, executor, directoryPath, new NoOpListener());
	}

	public DirectoryHider(Context context, MediaScanner mediaScanner, Executor executor, String directoryPath, HiderListener listener)
	{
		this.context = context;
		this.mediaScanner = mediaScanner;
		this.executor = executor;
		this.directoryPath = directoryPath;
		this.listener = listener;
	}

	public void hideDirectory()
	{
		// HideCallback copies visible files to ".plc_" names, deletes the originals and removes
		// them from the media scanner.
		HideCallback callback = new HideCallback(mediaScanner);
		// A new task is needed per call because an AsyncTask executes only once. The executor
		// decides whether several walks may run in parallel.
		new HiderTask(context, directoryPath, callback, listener).executeOnExecutor(executor);
	}

	public void unhideDirectory()
	{
		// UnhideCallback copies hidden files back to visible names, deletes the hidden ones and scans
		// the visible copies.
		UnhideCallback callback = new UnhideCallback(mediaScanner);
		new HiderTask(context, directoryPath, callback, listener).executeOnExecutor(executor);
	}

	private static class HiderTask extends AsyncTask<Void, Void, Exception>
	{
		private WeakReference<Context> contextRef;
		private String path;
		private FileFilter callback;
		private HiderListener listener;

		public HiderTask(Context context, String path, FileFilter callback, HiderListener listener)
		{
			this.contextRef = new WeakReference<>(context);
			this.path = path;
			this.callback = callback;
			this.listener = listener;
		}

		@Override
		protected Exception doInBackground(Void... params)
		{
			try {
				new FileWalker(new File(path), callback).execute();
				// An exception thrown by the listener here is returned and reported like a walk
				// failure.
				listener.onBackgroundSuccess();
			} catch (Exception e) {
				return e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception e)
		{
			// Only a weak reference to the context is held, so the toast and onSuccess are skipped
			// once it has been collected. The error is still logged.
			if ((e != null) && (contextRef.get() != null)) {
				Toast.makeText(contextRef.get(), e.getMessage(), Toast.LENGTH_SHORT).show();
			}

			if (e != null) {
				Logger.error(TAG, "Exception in download directory hider: " + e.getMessage(), e);
			}

			if ((e == null) && (contextRef.get() != null)) {
				listener.onSuccess();
			}
		}
	}

	private static class UnhideCallback extends ContinueFilter
	{
		private MediaScanner mediaScanner;

		public UnhideCallback(MediaScanner mediaScanner)
		{
			this.mediaScanner = mediaScanner;
		}

		@Override
		public Decision processFile(File srcFile)
		{
			String fileName = srcFile.getName();
			// Only prefixed files are handled. For example, ".plc_photo.jpg" is copied to
			// "photo.jpg" in the same directory.
			if (PinLockNames.isHiddenName(fileName)) {
				File visibleFile = new File(FileUtils.getParentDirectory(srcFile), PinLockNames.toVisibleName(fileName));
				// The hidden original is removed once its visible copy is made.
				new FileCopier(srcFile, visibleFile).copy();
				srcFile.delete();
				mediaScanner.scan(visibleFile);
			}
			// Every file returns CONTINUE, so the walk never stops early.
			return Decision.CONTINUE;
		}
	}
	private static class HideCallback extends ContinueFilter
	{
		private MediaScanner mediaScanner;

		public HideCallback(MediaScanner mediaScanner)
		{
			this.mediaScanner = mediaScanner;
		}

		@Override
		public Decision processFile(File srcFile)
		{
			String fileName = srcFile.getName();
			// Files that already carry the prefix are skipped, so hiding twice does not give
			// ".plc_.plc_" names. For example, "photo.jpg" becomes ".plc_photo.jpg".
			if (!PinLockNames.isHiddenName(fileName)) {
				File hiddenFile = new File(FileUtils.getParentDirectory(srcFile), PinLockNames.hideName(fileName));
				new FileCopier(srcFile, hiddenFile).copy();
				srcFile.delete();
				// The scanner removal uses the original path, which no longer exists after the
				// delete.
				mediaScanner.remove(srcFile);
			}
			return Decision.CONTINUE;
		}
	}
	private static class NoOpListener implements HiderListener
	{

		@Override
		public void onBackgroundSuccess()
		{
			// NOOP
		}

		@Override
		public void onSuccess()
		{
			// NOOP
		}
	}
}
