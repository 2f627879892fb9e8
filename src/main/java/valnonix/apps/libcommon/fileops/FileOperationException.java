package valnonix.apps.libcommon.fileops;

/**
 * Unchecked failure of a file operation; the message is the user-facing text.
 */
public class FileOperationException extends RuntimeException {
	public FileOperationException(String message) {
		super(message);
	}

	public FileOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * No free unique name could be made for a target.
	 */
	public static class UniqueNameException extends FileOperationException {
		/**
		 * FileTransfer throws this when generateUniqueFile fails, so callers can catch it apart
		 * from other failures.
		 */
		public UniqueNameException(String message) {
			super(message);
		}
	}
}
