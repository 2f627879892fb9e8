package valnonix.apps.vd.dm.download.part;

/**
 * What a {@link DownloadPart} sees of its task. One callback is shared by a batch of parts, so
 * {@link #cancel()} from one failing part stops its siblings.
 */
public interface PartCallback {

	int getTaskState();

	/**
	 * The count is the number of bytes since the last call, not a running total.
	 */
	void onBytesDownloaded(long count);

	boolean isTaskStopped();

	void cancel();

	boolean isCancelled();
}
