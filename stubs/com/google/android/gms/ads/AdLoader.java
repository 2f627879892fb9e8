// Stand-in for com.google.android.gms.ads.AdLoader of the AdMob SDK (play-services-ads, which no
// registry serves). No ad content is made up: every native load ends in one failure posted to the
// main looper, no fill unless a test asked for another error.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        int outcome = StandInLoads.takeOutcome();
        // A requested success still ends in no fill, where the SDK would deliver a native ad.
        final int errorCode = outcome == StandInLoads.SUCCESS ? AdRequest.ERROR_CODE_NO_FILL : outcome;
        StandInLoads.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }
        });
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        /**
         * No ad is ever delivered, so the listener is not kept.
         */
        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener adListener) {
            this.adListener = adListener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
