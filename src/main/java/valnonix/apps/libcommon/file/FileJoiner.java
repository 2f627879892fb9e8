package valnonix.apps.libcommon.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import valnonix.apps.libcommon.fileops.FileOperationException;
import valnonix.apps.libcommon.fileops.EmptyMessages;
import valnonix.apps.libcommon.fileops.Messages;

/**
 * Appends the source files, in list order, into one output file.
 */
public class FileJoiner {
	private List<File> sources;
	private File output;
	private boolean overwrite;
	private boolean createFolders;
	private boolean deleteSources;
	private Messages messages = new EmptyMessages();

	/**
	 * @param overwrite     true starts the output empty, false appends to what it holds
	 * @param createFolders true creates the output's missing folders
	 * @param deleteSources true deletes each source once it has been appended
	 */
	public FileJoiner(List<File> sources, File output, boolean overwrite, boolean createFolders, boolean deleteSources) {
		this.sources = sources;
		this.output = output;
		this.overwrite = overwrite;
		this.createFolders = createFolders;
		this.deleteSources = deleteSources;
	}

	public void join() {
		// This check runs before the output is opened, so no file is truncated or written to when
		// a source equals the output.
		for (File source : sources) {
			if (source.getAbsoluteFile().equals(output.getAbsoluteFile())) {
				throw new FileOperationException(messages.appendSourceFilesContainsDestinationFileErrorMsg());
			}
		}
		if (createFolders) {
			// The result of mkdirs is ignored. A folder that still cannot be made shows up as an
			// IOException when the output opens.
			output.getAbsoluteFile().getParentFile().mkdirs();
		}
		OutputStream out = null;
		try {
			// With overwrite false this opens in append mode, so content already in the output
			// stays ahead of the first source.
			out = new FileOutputStream(output, !overwrite);
			// One buffer is reused for every source.
			byte[] buffer = new byte[8192];
			for (File source : sources) {
				append(source, out, buffer);
				// A source is deleted only after all its bytes are written. A later failure leaves
				// the earlier sources already deleted.
				if (deleteSources) {
					source.delete();
				}
			}
		} catch (IOException e) {
			throw new FileOperationException(messages.appendUnknownErrorMsg(), e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private void append(File source, OutputStream out, byte[] buffer) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
				out.write(buffer, 0, read);
			}
		} finally {
			in.close();
		}
	}
}
