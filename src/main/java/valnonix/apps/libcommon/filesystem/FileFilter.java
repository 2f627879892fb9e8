package valnonix.apps.libcommon.filesystem;

import java.io.File;

public interface FileFilter {
	/**
	 * Returned by each hook to tell the caller whether to go on.
	 */
	public static enum Decision {
		CONTINUE,
		STOP;
	}

	public Decision beforeCopy(File source);

	public Decision afterCopy(File source);

	public Decision onError(File source);

	/**
	 * Called for each file a walk visits.
	 */
	public Decision processFile(File file);
}
