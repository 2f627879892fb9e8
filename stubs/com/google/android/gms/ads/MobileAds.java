// Stand-in for com.google.android.gms.ads.MobileAds of the AdMob SDK (play-services-ads, which no
// registry serves). Ad services are not rebuilt: the stand-in ads load with no network. Only the
// member the project calls is here, plus a switch for tests.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Initialises the SDK; the stand-in has nothing to start.
     */
    public static void initialize(Context context, String appId) {
    }

    /**
     * For tests only: the next load of any ad fails with this AdRequest error code.
     */
    public static void failNextLoad(int errorCode) {
        StandInLoads.nextError = errorCode;
    }
}
