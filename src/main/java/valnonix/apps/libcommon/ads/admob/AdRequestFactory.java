/*
 * Builds the AdMob requests used by the banner, interstitial and native loaders, and uses
 * AdSettings to decide whether to attach the non-personalized-ads extra; TAG only labels the log
 * line.
 */
package valnonix.apps.libcommon.ads.admob;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.logging.Logger;

public class AdRequestFactory {
    private String TAG;
    private AdSettings settings;

    public AdRequestFactory(String TAG, AdSettings settings) {
        this.TAG = TAG;
        this.settings = settings;
    }

    /**
     * Each call returns a fresh request, so callers build one per load. When shouldSkipAds() is
     * false, an extras bundle with "npa" set to "1" is registered for AdMobAdapter, marking the
     * request as non-personalized; when it is true, the request carries no extras.
     */
    public AdRequest build() {
        AdRequest.Builder requestBuilder = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID");

        if (settings.shouldSkipAds()) {
            Logger.info(TAG, "AdMob requesting personalized ad");
        } else {
            Logger.info(TAG, "AdMob requesting npa ad");
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            requestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return requestBuilder.build();
    }
}
