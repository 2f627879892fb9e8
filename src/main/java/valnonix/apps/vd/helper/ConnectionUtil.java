/*
 * Static checks of network state and of the user's download-interface setting. Each query builds a
 * fresh NetworkChecker on the application instance, and isDownloadAllowed combines the setting
 * with the matching connection test.
 */
package valnonix.apps.vd.helper;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.network.NetworkChecker;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;

public class ConnectionUtil {
    private static final String TAG = "ConnectionUtil";

    /**
     * A private constructor keeps this static-only class from being instantiated.
     */
    private ConnectionUtil() {
    }

    public static boolean isMobileConnected() {
        NetworkChecker networkInfo = getNetworkInfo();
        return networkInfo.isMobileConnected();
    }

    public static boolean isWifiConnected() {
        NetworkChecker networkInfo = getNetworkInfo();
        return networkInfo.isWifiConnected();
    }

    public static boolean isOnline() {
        NetworkChecker networkInfo = getNetworkInfo();
        return networkInfo.isOnline();
    }

    public static boolean isDownloadAllowed() {
        // Any exception from the setting or the checker is logged and the method falls through to
        // false, so a failed check blocks downloads.
        try {
            AppSettings.DownloadInterface downloadInterface = AppSettings.getDownloadInterface();
            // ONLY_WIFI needs Wi-Fi and ANY relies on isOnline. Any other setting value
            // returns false.
            if (downloadInterface == AppSettings.DownloadInterface.ONLY_WIFI && isWifiConnected()) {
                return true;
            }
            if (downloadInterface == AppSettings.DownloadInterface.ANY && isOnline()) {
                return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "Can't check connection status", e);
        }
        return false;
    }

    public static boolean isAnyNetworkAllowed() {
        // Unlike isDownloadAllowed, this reads only the setting, tests no connection and catches
        // no exceptions.
        AppSettings.DownloadInterface downloadInterface = AppSettings.getDownloadInterface();
        return downloadInterface == AppSettings.DownloadInterface.ANY;
    }

    private static NetworkChecker getNetworkInfo() {
        return new NetworkChecker(MyApplication.getInstance());
    }

}
