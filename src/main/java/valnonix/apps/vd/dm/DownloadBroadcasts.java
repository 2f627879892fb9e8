package valnonix.apps.vd.dm;

/**
 * The broadcasts the download controller sends to the screens and the scheduled jobs: the
 * actions, the type each stands for, and the status carried in {@link #RESPONSE_STATUS_PARAM}.
 */
public class DownloadBroadcasts {

	public static final String ACTION_START_RESPONSE = "valnonix.apps.vd.dm.START_RESPONSE";
	public static final String ACTION_PAUSE_RESPONSE = "valnonix.apps.vd.dm.PAUSE_RESPONSE";
	public static final String ACTION_RESUME_RESPONSE = "valnonix.apps.vd.dm.RESUME_RESPONSE";
	public static final String ACTION_STOP_RESPONSE = "valnonix.apps.vd.dm.STOP_RESPONSE";
	public static final String ACTION_PROGRESS = "valnonix.apps.vd.dm.PROGRESS";
	public static final String ACTION_ERROR = "valnonix.apps.vd.dm.ERROR";
	public static final String ACTION_DOWNLOAD_FINISHED = "valnonix.apps.vd.dm.DOWNLOAD_FINISHED";
	public static final String ACTION_JOB_FINISHED = "valnonix.apps.vd.dm.JOB_FINISHED";

	/**
	 * String extra: a {@link ResponseStatus} name.
	 */
	public static final String RESPONSE_STATUS_PARAM = "RESPONSE_STATUS_PARAM";

	/**
	 * Int extra of {@link #ACTION_JOB_FINISHED}: the id of the job whose work is over.
	 */
	public static final String SCHEDULED_JOB_ID_PARAM = "SCHEDULED_JOB_ID_PARAM";

	/**
	 * UNKNOWN stands for any action not listed here.
	 */
	public enum ResponseType {
		START_DOWNLOAD_RESP,
		PAUSE_DOWNLOAD_RESP,
		RESUME_DOWNLOAD_RESP,
		STOP_DOWNLOAD_RESP,
		PROGRESS_IND,
		ERROR_IND,
		DOWNLOAD_FINISHED_IND,
		JOB_FINISHED_IND,
		UNKNOWN
	}

	/**
	 * send() puts the constant's name in the extra, so renaming one changes what receivers must
	 * parse.
	 */
	public enum ResponseStatus {
		OK,
		NOK,
		PAUSE_NOT_SUPPORTED
	}

	private DownloadBroadcasts() {
	}

	/**
	 * Compares on the constant side, so a null action gives UNKNOWN instead of throwing.
	 */
	public static ResponseType parseResponseType(String action) {
		if (ACTION_START_RESPONSE.equals(action)) {
			return ResponseType.START_DOWNLOAD_RESP;
		} else if (ACTION_PAUSE_RESPONSE.equals(action)) {
			return ResponseType.PAUSE_DOWNLOAD_RESP;
		} else if (ACTION_RESUME_RESPONSE.equals(action)) {
			return ResponseType.RESUME_DOWNLOAD_RESP;
		} else if (ACTION_STOP_RESPONSE.equals(action)) {
			return ResponseType.STOP_DOWNLOAD_RESP;
		} else if (ACTION_PROGRESS.equals(action)) {
			return ResponseType.PROGRESS_IND;
		} else if (ACTION_ERROR.equals(action)) {
			return ResponseType.ERROR_IND;
		} else if (ACTION_DOWNLOAD_FINISHED.equals(action)) {
			return ResponseType.DOWNLOAD_FINISHED_IND;
		} else if (ACTION_JOB_FINISHED.equals(action)) {
			return ResponseType.JOB_FINISHED_IND;
		}
		return ResponseType.UNKNOWN;
	}

	/**
	 * Throws when the status is missing or unknown.
	 */
	public static ResponseStatus parseResponseStatus(String status) {
		// valueOf throws NullPointerException on null and IllegalArgumentException on a name that
		// matches no constant exactly.
		return ResponseStatus.valueOf(status);
	}
}
