package valnonix.apps.libcommon.fileops;

import java.io.File;

/**
 * Callbacks a file operation reports to: each copied, moved or deleted file, the source first.
 */
public interface FileOperationListener {
    void onCopied(File source, File target);

    void onMoved(File source, File target);

    /**
     * onDeleted takes only the removed file, because a deletion has no target.
     */
    void onDeleted(File target);
}
