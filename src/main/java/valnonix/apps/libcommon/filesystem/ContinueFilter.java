package valnonix.apps.libcommon.filesystem;

import java.io.File;

/**
 * Filter that never stops a copy or a walk, even after an error.
 */
public class ContinueFilter implements FileFilter {
    @Override
    public Decision beforeCopy(File file) {
        return Decision.CONTINUE;
    }

    @Override
    public Decision afterCopy(File file) {
        return Decision.CONTINUE;
    }

    @Override
    public Decision onError(File file) {
        return Decision.CONTINUE;
    }

    @Override
    public Decision processFile(File file) {
        return Decision.CONTINUE;
    }
}
