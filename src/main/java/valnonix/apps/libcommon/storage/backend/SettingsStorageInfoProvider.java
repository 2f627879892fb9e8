/*
 * Provider that lets the finder fill storageDirs and picks its external files path according to
 * the app's storage write permission.
 */
package valnonix.apps.libcommon.storage.backend;

import android.content.Context;
import android.os.Environment;

import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;

public class SettingsStorageInfoProvider extends AbstractStorageInfoProvider {

    private StoragePermissionChecker permissions;

    public SettingsStorageInfoProvider(Context context, StorageFinder dirSource) {
        super(dirSource);

        this.permissions = new StoragePermissionChecker(context);
    }

    @Override
    public String getExternalFilesPath() {
        String filesPath = getDirSource().getExternalMediaPath();
        // With write permission the external storage root is returned even when the finder has a
        // media path; without it the media path is used, falling back to the root when the finder
        // returns null.
        if (permissions.hasWritePermission() || filesPath == null) {
            filesPath = Environment.getExternalStorageDirectory().getPath();
        }

        return filesPath;
    }

    @Override
    protected void collectStorageDirs() {
        getDirSource().addStoragePaths(storageDirs);
    }

}
