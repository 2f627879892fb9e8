/*
 * On an AdMob load failure, asks the switch listener to move to another ad source, but only when
 * the failure is no fill.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.libcommon.ads.view.AdSwitchListener;
import valnonix.apps.libcommon.logging.Logger;

/**
 * Ad listener that controls rotation of ad sources.
 */
public class FillRateListener extends AdListener {
    private static final String TAG = "FillRateListener";
    private AdSwitchListener switchListener;

    public FillRateListener(AdSwitchListener switchListener) {
        this.switchListener = switchListener;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // Network, internal and invalid-request errors are ignored here, so a passing failure does
        // not rotate the source.
        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            Logger.info(TAG, "AdMob FILL_RATE error - switching ad manager");
            switchListener.onSwitchRequested();
        }
    }
}
