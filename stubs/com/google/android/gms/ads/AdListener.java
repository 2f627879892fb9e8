// Stand-in for com.google.android.gms.ads.AdListener of the AdMob SDK (play-services-ads, which no
// registry serves): the callbacks the project overrides, each doing nothing by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
