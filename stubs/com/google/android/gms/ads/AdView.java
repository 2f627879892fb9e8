// Stand-in for com.google.android.gms.ads.AdView of the AdMob SDK (play-services-ads, which no
// registry serves): a plain FrameLayout the banner layout holds. A load ends in one callback posted
// to the main looper; a loaded banner shows as a plain bar of one solid colour.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private static final int BAR_HEIGHT_DP = 50;

    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // No ad size or unit id is checked here; the SDK's loadAd throws when either is unset.
        final int outcome = StandInLoads.takeOutcome();
        StandInLoads.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed || adListener == null) {
                    return;
                }
                if (outcome == StandInLoads.SUCCESS) {
                    setBackgroundColor(Color.LTGRAY);
                    setMinimumHeight((int) (BAR_HEIGHT_DP * getResources().getDisplayMetrics().density));
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(outcome);
                }
            }
        });
    }

    /**
     * Resumes the ad; the stand-in has nothing running.
     */
    public void resume() {
    }

    /**
     * Pauses the ad; the stand-in has nothing running.
     */
    public void pause() {
    }

    /**
     * Destroys the ad: no callback follows.
     */
    public void destroy() {
        destroyed = true;
    }
}
