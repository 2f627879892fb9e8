/*
 * Logs the caller-given location label each time an ad click takes the user out of the app; no
 * other ad events are handled.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.libcommon.logging.Logger;

public class ClickLoggingListener extends AdListener {
    private static final String TAG = "ClickLoggingListener";
    private String clickLocation;

    public ClickLoggingListener(String clickLocation){
        this.clickLocation = clickLocation;
    }

    @Override
    public void onAdLeftApplication() {
        Logger.debug(TAG, "AdMob ad click at " + clickLocation);
    }
}
