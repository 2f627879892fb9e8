package valnonix.apps.libcommon.l.progress;

import java.io.File;

/**
 * Callbacks a copy reports to; the source comes first and the target is known only from onProgress
 * on.
 */
public interface ProgressListener {
    void onStart(File source);

    void onProgress(File source, File target);

    void onComplete(File source, File target);
}
