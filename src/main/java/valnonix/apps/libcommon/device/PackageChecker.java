/*
 * Reports whether a package is installed by asking the package manager for its application info;
 * any exception, including the not-found case, is read as not installed.
 */
package valnonix.apps.libcommon.device;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {

    private PackageManager packageManager;

    public PackageChecker(Context context) {
        this.packageManager = context.getPackageManager();
    }

    public boolean isPackageInstalled(String packagename) {
        try {
            packageManager.getApplicationInfo(packagename, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

}
