/*
 * Requests WRITE_EXTERNAL_STORAGE through either an Activity or a support Fragment, and helps
 * match the permission result callback. A request is sent unconditionally or only when the checker
 * finds the permission missing. Callers then compare the callback's request code and grant results
 * with the helper methods.
 */
package valnonix.apps.libcommon.device.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

public class StoragePermissionRequester {

    private StoragePermissionChecker permissionChecker;
    private Activity activity;
    private Fragment fragment;

    public StoragePermissionRequester(Activity activity) {
        this.activity = activity;

        this.permissionChecker = new StoragePermissionChecker(activity);
    }

    /**
     * The activity stays null here, so requests go through the fragment; the context only feeds
     * the permission checker.
     */
    public StoragePermissionRequester(Context context, Fragment fragment) {
        this.fragment = fragment;

        this.permissionChecker = new StoragePermissionChecker(context);
    }

    public void requestStoragePermission() {
        // 501 is the default request code, the same value isStoragePermissionRequestCode tests
        // for, so results of requests sent with a custom code are not recognized there.
        requestStoragePermissionWithCode(501);
    }

    public void requestStoragePermissionWithCode(int requestCode) {
        String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The activity branch is taken when the Activity constructor was used, otherwise the
        // fragment receives the request and its own result callback.
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    public void requestStoragePermissionIfMissing() {
        requestStoragePermissionIfMissingWithCode(501);
    }

    public void requestStoragePermissionIfMissingWithCode(int requestCode) {
        if (!permissionChecker.hasWritePermission()) {
            requestStoragePermissionWithCode(requestCode);
        }
    }

    public boolean isStoragePermissionRequestCode(int requestCode) {
        return isRequestCodeMatch(requestCode, 501);
    }

    /**
     * Only the first result is checked, matching the single permission requested; an empty array,
     * as when the request is cancelled, gives false.
     */
    public boolean isPermissionGranted(int[] grantResults) {
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isRequestCodeMatch(int actualCode, int expectedCode) {
        return actualCode == expectedCode;
    }

}
