/*
 * Keeps one AdView in static fields shared by every BannerManager and moves it to whichever
 * container last asked for it. A reference count, raised in the constructor and lowered in
 * destroy(), decides when the view is destroyed and all shared state reset. The loaded flag lets
 * only the first load() across all instances send an ad request; later loads just reattach the
 * view. The container is held through a weak reference.
 */
package valnonix.apps.libcommon.ads.admob;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;

import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.view.ViewContainers;
import valnonix.apps.libcommon.logging.Logger;

public class BannerManager {
    private static final String TAG = "BannerManager";

    private LayoutInflater inflater;
    private AdSettings settings;

    /**
     * These fields are static, so every instance sees one view, one container, one count and one
     * loaded flag; reset() returns them to their starting values.
     */
    private static AdView sharedAdView;
    private static WeakReference<ViewGroup> containerRef;
    private static int refCount = 0;
    private static boolean loaded = false;

    public BannerManager(
            LayoutInflater inflater,
            AdSettings settings)
    {
        this.inflater = inflater;
        this.settings = settings;
        ++refCount;
    }

    public void load(
            ViewGroup container,
            AdListener listener,
            AdSettings settings)
    {
        // The view is attached even when an ad is already loaded, so a new container takes over
        // the view without a new request.
        AdView adView = getOrCreateAdView(container, listener);
        if (!loaded) {
            adView.loadAd(new AdRequestFactory(TAG, settings).build());
            adView.resume();
            loaded = true;
        }
    }

    public void pause(ViewGroup container, AdListener listener) {
        Logger.debug(TAG, "AdMob banner pause");
        AdView adView = getOrCreateAdView(container, listener);
        adView.pause();
    }

    public void resume(ViewGroup container, AdListener listener) {
        Logger.debug(TAG, "AdMob banner resume");
        AdView adView = getOrCreateAdView(container, listener);
        adView.resume();
    }

    public void destroy(ViewGroup container) {
        // A count already at zero or below is logged, but the count is still decremented, and the
        // teardown below still runs if a view exists.
        if (refCount <= 0) {
            Logger.error(TAG, "Invalid banner refCount: " + refCount);
        }

        --refCount;
        // The given container is always cleared, even if the view now belongs to another
        // container; containerRef is dropped only when it points at this one.
        detachAdView(container);
        // Example: two banners give refCount 2. The first destroy leaves 1 and keeps the view; the
        // second reaches 0, destroys the view and resets.
        if (refCount <= 0 && sharedAdView != null) {
            sharedAdView.destroy();
            reset();
            Logger.debug(TAG, "AdMob banner destroy");
        }
    }

    private AdView getOrCreateAdView(ViewGroup container, AdListener listener) {
        // For the same live container the view is returned as is, and the listener set earlier
        // stays in place.
        if (hasAttachedContainer() && container == containerRef.get()) {
            return sharedAdView;
        }

        if (sharedAdView == null) {
            // Inflated once with the layout from settings; later instances reuse this view and
            // ignore their own settings.
            sharedAdView = (AdView) inflater.inflate(settings.getLayoutId(), null);
        }

        // The listener is replaced on each move, so ad events go to the banner that owns the
        // current container.
        sharedAdView.setAdListener(listener);
        attachAdView(container, sharedAdView);
        return sharedAdView;
    }

    private void attachAdView(ViewGroup container, AdView adView) {
        // The view is removed from its old container first, because an Android view can have only
        // one parent.
        if (hasAttachedContainer()) {
            ViewContainers.clearContent(containerRef.get());
        }
        ViewContainers.setContent(container, adView);
        containerRef = new WeakReference<>(container);
    }

    private void detachAdView(ViewGroup container) {
        if (hasAttachedContainer() && container == containerRef.get()) {
            containerRef = null;
        }
        ViewContainers.clearContent(container);
    }

    private boolean hasAttachedContainer() {
        return containerRef != null && containerRef.get() != null;
    }

    private void reset() {
        sharedAdView = null;
        containerRef = null;
        refCount = 0;
        loaded = false;
    }
}
