package valnonix.apps.libcommon.fileops;

import java.io.File;

import valnonix.apps.libcommon.device.MountPoints;
import valnonix.apps.libcommon.file.FileUtils;

/**
 * Moves a file or a folder tree to the target path: a rename on the same mount point, else a copy
 * followed by deleting the source. Moved files are reported with onMoved.
 */
public class FolderCopier {
	private File source;
	private File target;
	private boolean overwrite;
	private FileOperationListener listener;
	private Messages messages;

	public FolderCopier(File source, File target, boolean overwrite, FileOperationListener listener, Messages messages) {
		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
		this.listener = listener;
		this.messages = messages;
	}

	public void execute() {
		if (!source.exists()) {
			throw error(messages.sourceFileDoesNotExistMsg(), source);
		}
		File sourceFolder = FileUtils.getParentDirectory(source);
		// A move removes the source, so its folder must be writable even when the move falls back
		// to copying.
		if (!sourceFolder.canWrite()) {
			throw error(messages.sourceFolderReadOnlyMsg(), sourceFolder);
		}
		// A rename is tried only for a new target on the same mount point that is not inside the
		// source. Otherwise, or when renameTo returns false, the move falls back to copying.
		if (!target.exists() && MountPoints.isSameMountPoint(source, FileUtils.getParentDirectory(target))
				&& !FileUtils.isSubPath(target, source) && source.renameTo(target)) {
			listener.onMoved(source, target);
			return;
		}
		// MoveReporter passes each copied file on as moved.
		new FileCopier(source, target, overwrite, new MoveReporter(), messages).copy();
		// This is reached only when the copy completed, because copy throws on any failure.
		new TempFileCleaner(source).clean();
	}

	private static FileOperationException error(String format, File file) {
		return new FileOperationException(String.format(format, file.getPath()));
	}

	/**
	 * Reports each file the copy step wrote as moved.
	 */
	private class MoveReporter extends NoOpProgressListener {
		@Override
		public void onCopied(File from, File to) {
			listener.onMoved(from, to);
		}
	}
}
