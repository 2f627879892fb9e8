/*
 * Writes an error log line for every failed ad load, giving the error code and the location label
 * passed at construction.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.libcommon.logging.Logger;

/**
 * Ad listener that logs errors.
 */
public class ErrorLoggingListener extends AdListener {
    private static final String TAG = "ErrorLoggingListener";
    private String clickLocation;

    public ErrorLoggingListener(String clickLocation) {
        this.clickLocation = clickLocation;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        Logger.error(TAG, "AdMob  onFailedToReceiveAd - error code: "
                + toErrorName(errorCode) + ", clickLocation: " + clickLocation);
    }

    /**
     * Maps the four AdRequest error constants to readable names; any other code is logged as its
     * number, so an unlisted code 7 becomes "7".
     */
    private String toErrorName(int errorCode) {
        if (errorCode == AdRequest.ERROR_CODE_INTERNAL_ERROR) {
            return "INTERNAL_ERROR";
        } else if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST) {
            return "INVALID_REQUEST";
        } else if (errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR) {
            return "NETWORK_ERROR";
        } else if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            return "NO_FILL";
        }
        return Integer.toString(errorCode);
    }

}
