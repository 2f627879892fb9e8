/*
 * copy() runs its checks in a fixed order (source present, target free unless overwriting, folder
 * not copied into its own tree, target folder writable) before copyTree recurses and copyFile
 * streams each file through an 8 KB buffer. Nothing is rolled back: a failure part way leaves the
 * files already written.
 */
package valnonix.apps.libcommon.fileops;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import valnonix.apps.libcommon.file.FileUtils;

/**
 * Copies a file, or a folder with everything below it, to the target path, creating the target's
 * folders. Each copied file is reported with onCopied; failures throw FileOperationException with
 * the matching message text.
 */
public class FileCopier {
	private File source;
	private File target;
	private boolean overwrite;
	private FileOperationListener listener;
	private Messages messages;

	/**
	 * Overwrites an existing target and reports to no one.
	 */
	public FileCopier(File source, File target) {
		this(source, target, true, new NoOpProgressListener(), new EmptyMessages());
	}

	public FileCopier(File source, File target, boolean overwrite, FileOperationListener listener, Messages messages) {
		this.source = source;
		this.target = target;
		this.overwrite = overwrite;
		this.listener = listener;
		this.messages = messages;
	}

	public void copy() {
		if (!source.exists()) {
			throw error(messages.sourceFileDoesNotExistMsg(), source);
		}
		// With overwrite true, an existing target file is truncated and rewritten, and an existing
		// target folder is merged into, so files it holds that the source lacks stay.
		if (target.exists() && !overwrite) {
			throw error(messages.destinationFileExistsMsg(), target);
		}
		// isSubPath also holds when target equals source, so copying a folder onto itself throws
		// here too.
		if (source.isDirectory() && FileUtils.isSubPath(target, source)) {
			// A folder copied into itself would never end.
			throw new FileOperationException(messages.unknownFileErrorMsg());
		}
		// mkdirs is not checked; if it fails, canWrite on the absent folder is false and the
		// read-only message is thrown.
		File targetFolder = FileUtils.getParentDirectory(target);
		targetFolder.mkdirs();
		if (!targetFolder.canWrite()) {
			throw error(messages.destinationFolderReadOnlyMsg(), targetFolder);
		}
		copyTree(source, target);
	}

	private void copyTree(File from, File to) {
		if (from.isDirectory()) {
			to.mkdirs();
			File[] children = from.listFiles();
			if (children == null) {
				throw new FileOperationException(messages.unknownFileErrorMsg());
			}
			for (File child : children) {
				copyTree(child, new File(to, child.getName()));
			}
		} else {
			copyFile(from, to);
			// Only files are reported, each one after its streams are closed; folders are created
			// without a callback.
			listener.onCopied(from, to);
		}
	}

	private void copyFile(File from, File to) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			throw new FileOperationException(messages.unknownFileErrorMsg(), e);
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	/**
	 * The format gets the path as its one argument, so "%s exists" with /a/b gives "/a/b exists".
	 */
	private static FileOperationException error(String format, File file) {
		return new FileOperationException(String.format(format, file.getPath()));
	}
}
