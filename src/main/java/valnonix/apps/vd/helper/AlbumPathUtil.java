/*
 * Builds absolute album directory paths by joining the localized default album name, read from
 * string resources, onto either the app's external files path or a directory the caller gives.
 */
package valnonix.apps.vd.helper;

import java.io.File;

import valnonix.apps.libcommon.storage.StorageInfo;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

public class AlbumPathUtil {
    public static String getDefaultAlbumPath() {
        StorageInfo storageInfo = new StorageInfo(MyApplication.getInstance());
        String defaultPath = storageInfo.getExternalFilesPath();
        return new File(defaultPath, getDefaultAlbumName()).getAbsolutePath();
    }

    /**
     * Unlike getDefaultAlbumPath, the parent directory here comes from the caller as given.
     */
    public static String getAlbumPath(String dirPath) {
        return new File(dirPath, getDefaultAlbumName()).getAbsolutePath();
    }

    private static String getDefaultAlbumName() {
        return MyApplication.getInstance().getString(R.string.applicationDefaultAlbumName);
    }
}
