/*
 * Provider that lets the finder add directories straight into storageDirs through addStoragePaths,
 * and reports the primary shared storage directory as its external files path.
 */
package valnonix.apps.libcommon.storage.backend;

import android.os.Environment;

public class ManagedStorageInfoProvider extends AbstractStorageInfoProvider {

    public ManagedStorageInfoProvider(StorageFinder dirSource) {
        super(dirSource);
    }

    /**
     * Return the primary shared/external storage directory.
     */
    @Override
    public String getExternalFilesPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    protected void collectStorageDirs() {
        getDirSource().addStoragePaths(storageDirs);
    }

}
