/*
 * Logs successful loads and openings of an ad at info level; other events keep AdListener's empty
 * defaults.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.libcommon.logging.Logger;

public class LoggingListener extends AdListener {
    private static final String TAG = "LoggingListener";

    @Override
    public void onAdLoaded() {
        Logger.info(TAG, "AdMob ad loaded");
    }

    @Override
    public void onAdOpened() {
        Logger.info(TAG, "AdMob ad opened");
    }
}
