/*
 * Ties a banner slot to a container view. The VisibilityToggle base holds the view, and each
 * lifecycle call is forwarded to a BannerManager, which shares one AdView across all banners.
 * No-fill failures reach the switch listener through the composed listener, so the caller can
 * rotate to another ad source.
 */
package valnonix.apps.libcommon.ads.admob;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;

import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.sequence.VisibilityToggle;
import valnonix.apps.libcommon.ads.view.AdSwitchListener;

public class BannerAd extends VisibilityToggle {
    private AdListener listener;
    private AdSettings settings;
    private BannerManager bannerManager;

    public BannerAd(
            ViewGroup container,
            AdSettings settings,
            String clickLocation,
            AdSwitchListener switchListener)
    {
        super(container);
        this.listener = createListener(clickLocation, switchListener);
        this.settings = settings;
        // The inflater comes from the container's context. Creating a BannerManager counts one
        // more user of the shared AdView, and destroy() balances that count.
        bannerManager = new BannerManager(LayoutInflater.from(container.getContext()), settings);
    }

    @Override
    public void load() {
        bannerManager.load(getView(), listener, settings);
    }

    @Override
    public void pause() {
        bannerManager.pause(getView(), listener);
    }

    @Override
    public void resume() {
        bannerManager.resume(getView(), listener);
    }

    @Override
    public void destroy() {
        bannerManager.destroy(getView());
    }

    /**
     * Listeners run in the order added: error log, click log, then the no-fill switch, so a
     * failure is logged before any switch request.
     */
    private AdListener createListener(String clickLocation, AdSwitchListener advanceSwitcher) {
        CompositeAdListener compositeListener = new CompositeAdListener();
        compositeListener.addListener(new ErrorLoggingListener(clickLocation));
        compositeListener.addListener(new ClickLoggingListener(clickLocation));
        compositeListener.addListener(new FillRateListener(advanceSwitcher));
        return compositeListener;
    }
}
