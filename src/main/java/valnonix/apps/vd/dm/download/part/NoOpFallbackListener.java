package valnonix.apps.vd.dm.download.part;

/**
 * A {@link FallbackListener} with nothing to close.
 */
public class NoOpFallbackListener implements FallbackListener {

	public NoOpFallbackListener() {
	}

	/**
	 * It ignores every report.
	 */
	@Override
	public void onChunkCompleted(long offset) {
	}
}
