package valnonix.apps.libcommon.fileops;

import java.io.File;

import valnonix.apps.libcommon.logging.Logger;

/**
 * Deletes a file, or a folder with everything below it, reporting each deleted file. What cannot
 * be deleted is logged and left in place; clean() does not throw.
 */
public class TempFileCleaner {
	private static final String TAG = "TempFileCleaner";
	private File target;
	private FileOperationListener listener;

	public TempFileCleaner(String path) {
		this(new File(path));
	}

	public TempFileCleaner(File target) {
		this(target, new NoOpProgressListener());
	}

	public TempFileCleaner(File target, FileOperationListener listener) {
		this.target = target;
		this.listener = listener;
	}

	public void clean() {
		delete(target);
	}

	/**
	 * Depth first: children go before their folder, since File.delete() removes only empty
	 * folders.
	 */
	private void delete(File file) {
		File[] children = file.isDirectory() ? file.listFiles() : null;
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A file that vanished before its delete is neither reported nor logged.
		if (file.delete()) {
			listener.onDeleted(file);
		} else if (file.exists()) {
			Logger.warn(TAG, "Cannot delete " + file);
		}
	}
}
