package valnonix.apps.vd.dm.download.part;

/**
 * A {@link FallbackDownloader} with nothing to close.
 */
public class FallbackListener implements FallbackDownloader {

	public FallbackListener() {
	}

	@Override
	public void onChunkCompleted(long offset) {
	}
}
