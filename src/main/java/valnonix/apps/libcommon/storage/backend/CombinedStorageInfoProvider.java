/*
 * Provider whose directory list joins every storage path the finder knows with the finder's
 * external files paths; the primary external path comes straight from Environment.
 */
package valnonix.apps.libcommon.storage.backend;

import android.os.Environment;

public class CombinedStorageInfoProvider extends AbstractStorageInfoProvider {

    public CombinedStorageInfoProvider(StorageFinder dirSource) {
        super(dirSource);
    }

    @Override
    public String getExternalFilesPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    protected void collectStorageDirs() {
        // The guard keeps the two lists from being appended twice; duplicates between the two
        // sources are not removed.
        if (!storageDirs.isEmpty()) {
            return;
        }

        storageDirs.addAll(getDirSource().getAllStoragePaths());
        storageDirs.addAll(getDirSource().getExternalFilesPaths());
    }
}
