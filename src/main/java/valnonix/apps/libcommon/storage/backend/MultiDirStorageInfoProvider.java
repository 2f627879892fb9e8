/*
 * Provider that lists every storage path from the finder plus the finder's single external files
 * path; the primary external path comes from Environment.
 */
package valnonix.apps.libcommon.storage.backend;

import android.os.Environment;

public class MultiDirStorageInfoProvider extends AbstractStorageInfoProvider {

    public MultiDirStorageInfoProvider(StorageFinder dirSource) {
        super(dirSource);
    }

    @Override
    public String getExternalFilesPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    protected void collectStorageDirs() {
        if (!storageDirs.isEmpty()) {
            return;
        }

        storageDirs.addAll(getDirSource().getAllStoragePaths());

        String extFilesPath = getDirSource().getExternalFilesPath();
        // A null external files path is skipped, so the finder's single path adds at most one
        // entry.
        if (extFilesPath != null) {
            storageDirs.add(extFilesPath);
        }
    }

}
