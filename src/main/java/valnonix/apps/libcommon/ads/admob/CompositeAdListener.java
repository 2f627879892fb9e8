/*
 * Passes each AdMob ad event to a list of listeners in the order they were added, so one AdView or
 * loader can feed logging and source-rotation listeners at once.
 */
package valnonix.apps.libcommon.ads.admob;

import com.google.android.gms.ads.AdListener;

import java.util.ArrayList;
import java.util.List;

public class CompositeAdListener extends AdListener {
    private List<AdListener> listeners = new ArrayList<>();

    /**
     * A listener already present by equals() is not added again, so it still receives each event
     * only once. There is no removal, so the list only grows.
     */
    public void addListener(AdListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onAdLoaded() {
        for (AdListener listener : listeners) {
            listener.onAdLoaded();
        }
    }

    @Override
    public void onAdOpened() {
        for (AdListener listener : listeners) {
            listener.onAdOpened();
        }
    }

    @Override
    public void onAdClosed() {
        for (AdListener listener : listeners) {
            listener.onAdClosed();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        for (AdListener listener : listeners) {
            listener.onAdFailedToLoad(errorCode);
        }
    }

    @Override
    public void onAdLeftApplication() {
        for (AdListener listener : listeners) {
            listener.onAdLeftApplication();
        }
    }
}
