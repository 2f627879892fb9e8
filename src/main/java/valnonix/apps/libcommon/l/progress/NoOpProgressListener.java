package valnonix.apps.libcommon.l.progress;

import java.io.File;

/**
 * Default listener used when a caller passes none.
 */
public class NoOpProgressListener implements ProgressListener {
    @Override
    public void onStart(File source) {
        // NOOP
    }

    @Override
    public void onProgress(File source, File target) {
        // NOOP
    }

    @Override
    public void onComplete(File source, File target) {
        // NOOP
    }
}
