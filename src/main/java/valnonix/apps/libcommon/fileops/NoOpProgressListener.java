/*
 * Implements FileOperationListener with empty callbacks; FileTransfer.enqueue(File) passes one
 * when no listener is given.
 */
package valnonix.apps.libcommon.fileops;

import java.io.File;

public class NoOpProgressListener implements FileOperationListener {
    @Override
    public void onCopied(File source, File target) {
        // NOOP
    }

    @Override
    public void onMoved(File source, File target) {
        // NOOP
    }

    @Override
    public void onDeleted(File target) {
        // NOOP
    }
}
