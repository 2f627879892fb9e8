package valnonix.apps.libcommon.filesystem;

import java.io.File;
import java.util.Arrays;

/**
 * Walks a file, or a folder and everything below it, handing each file to the filter's
 * processFile until the filter answers STOP. A folder's children are listed before any of them is
 * handed on, so files the filter adds next to them are not visited.
 */
public class FileWalker {
	private File root;
	private FileFilter filter;

	public FileWalker(File root, FileFilter filter) {
		this.root = root;
		this.filter = filter;
	}

	public void execute() {
		visit(root);
	}

	/**
	 * Returns false once the filter answered STOP, which also ends every enclosing folder's loop.
	 */
	private boolean visit(File file) {
		if (!file.isDirectory()) {
			// A path that no longer exists is skipped and counts as CONTINUE.
			return !file.exists() || filter.processFile(file) == FileFilter.Decision.CONTINUE;
		}
		File[] children = file.listFiles();
		// An unreadable folder is skipped without stopping the walk.
		if (children == null) {
			return true;
		}
		// Sorting by path gives a fixed visiting order.
		Arrays.sort(children);
		for (File child : children) {
			if (!visit(child)) {
				return false;
			}
		}
		return true;
	}
}
