/*
 * Answers whether the device has a connected Wi-Fi or mobile network, using the
 * ConnectivityManager fetched once in the constructor. isOnline checks Wi-Fi first and queries
 * mobile only when Wi-Fi is not connected. Each check turns any exception into a logged error and
 * a false result.
 */
package valnonix.apps.libcommon.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import valnonix.apps.libcommon.logging.Logger;

public class NetworkChecker {

    private static final String TAG = "NetworkChecker";

    private ConnectivityManager connectivityManager;

    public NetworkChecker(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        return isWifiConnected() || isMobileConnected();
    }

    public boolean isWifiConnected() {
        try {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // If no info is returned for this network type, the resulting NullPointerException is
            // caught below and the check reports false.
            return info.isConnected();
        } catch (Exception e) {
            Logger.error(TAG, "Can't check connection status", e);
            return false;
        }
    }

    public boolean isMobileConnected() {
        try {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            return info.isConnected();
        } catch (Exception e) {
            Logger.error(TAG, "Can't check connection status", e);
            return false;
        }
    }

}
