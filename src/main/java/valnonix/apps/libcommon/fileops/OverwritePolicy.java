package valnonix.apps.libcommon.fileops;

/**
 * What a transfer does when the target name already exists.
 */
public enum OverwritePolicy {
	/**
	 * Replaces the existing target.
	 */
	OVERRIDE_ALL,
	/**
	 * Writes under a free name like "a (1).txt" instead of replacing the existing file.
	 */
	GENERATE_UNIQUE_FILENAME
}
