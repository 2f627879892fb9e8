/*
 * Wraps one AdMob interstitial behind the Displayer interface. The constructor sets the ad unit
 * and listeners; load() requests an ad if none is ready, and show() displays a ready ad and at
 * once asks for the next. A no-fill failure triggers the switch listener, so a chain can advance.
 */
package valnonix.apps.libcommon.ads.admob;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.display.Displayer;
import valnonix.apps.libcommon.ads.view.AdSwitchListener;

public class InterstitialDisplayer implements Displayer {
    private static final String TAG = "InterstitialDisplayer";

    private AdSettings settings;
    private InterstitialAd interstitialAd;

    public InterstitialDisplayer(
            Context context,
            AdSettings settings,
            String clickLocation,
            AdSwitchListener switchListener)
    {
        this.interstitialAd = new InterstitialAd(context);
        this.interstitialAd.setAdUnitId(settings.getAdUnitId());
        this.interstitialAd.setAdListener(createListener(clickLocation, switchListener));
        this.settings = settings;
    }

    @Override
    public void load() {
        // Skipping when an ad is already loaded keeps a ready ad from being replaced by a new
        // request.
        if (!isLoaded()) {
            loadAd();
        }
    }

    @Override
    public boolean show() {
        if (isLoaded()) {
            interstitialAd.show();
            // Requesting right after show() lets the following show() succeed without a separate
            // load() call.
            loadAd(); // preload the next interstitial
            return true;
        }

        // Returns false when nothing is ready; no load starts here, so callers must call load() to
        // get an ad.
        return false;
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public boolean isLoaded() {
        return interstitialAd.isLoaded();
    }

    private void loadAd() {
        interstitialAd.loadAd(new AdRequestFactory(TAG, settings).build());
    }

    /**
     * Unlike the banner and native listeners, this set adds LoggingListener first, so loads and
     * openings are logged too.
     */
    private AdListener createListener(
            String clickLocation,
            AdSwitchListener switchListener)
    {
        CompositeAdListener compositeListener = new CompositeAdListener();
        compositeListener.addListener(new LoggingListener());
        compositeListener.addListener(new ErrorLoggingListener(clickLocation));
        compositeListener.addListener(new ClickLoggingListener(clickLocation));
        compositeListener.addListener(new FillRateListener(switchListener));
        return compositeListener;
    }

}
