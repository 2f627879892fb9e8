// Stand-in for com.google.android.gms.ads.InterstitialAd of the AdMob SDK (play-services-ads, which
// no registry serves). A load ends in one callback posted to the main looper; showing a loaded ad
// posts opened, then closed, with no screen.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    /**
     * The stand-in serves every unit alike, so the id is not kept.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // The unit id is not checked; the SDK throws when loadAd comes before setAdUnitId.
        final int outcome = StandInLoads.takeOutcome();
        StandInLoads.post(new Runnable() {
            @Override
            public void run() {
                if (outcome == StandInLoads.SUCCESS) {
                    loaded = true;
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(outcome);
                }
            }
        });
    }

    /**
     * Whether an ad is loaded and not shown yet.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad, which uses it up; does nothing when none is loaded.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        StandInLoads.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdOpened();
            }
        });
        StandInLoads.post(new Runnable() {
            @Override
            public void run() {
                adListener.onAdClosed();
            }
        });
    }
}
