/*
 * Checks whether WRITE_EXTERNAL_STORAGE is currently granted to the app, comparing the support
 * library's self-check result with PERMISSION_GRANTED.
 */
package valnonix.apps.libcommon.device.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class StoragePermissionChecker {

    private Context context;

    public StoragePermissionChecker(Context context) {
        // Keeps the application context instead of the passed one, so the checker holds no
        // reference to an Activity.
        this.context = context.getApplicationContext();
    }

    public boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

}
