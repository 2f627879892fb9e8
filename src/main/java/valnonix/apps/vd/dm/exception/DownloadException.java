package valnonix.apps.vd.dm.exception;

/**
 * A download failure carrying the error code shown to the user (see DownloadErrorMessages).
 * Unchecked, so it passes through the task's playlist callbacks.
 */
public class DownloadException extends RuntimeException {

	private final int errorCode;

	/**
	 * The default message names the code, e.g. "Download error 1001".
	 */
	public DownloadException(int errorCode) {
		this("Download error " + errorCode, errorCode);
	}

	public DownloadException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
