package valnonix.apps.vd.dm.download.part;

/**
 * Told by each chunk when its own range has been served, so the first (whole file) connection
 * can be closed once no fallback to it is needed.
 */
public interface FallbackListener {

	/**
	 * The offset is the chunk's start position.
	 */
	void onChunkCompleted(long offset);
}
