/*
 * Holds one shared instance whose initialize passes the context and app id to the Mobile Ads SDK
 * and returns itself for chaining.
 */
package valnonix.apps.libcommon.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

public class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public AdsManager initialize(Context context, String appId) {
        MobileAds.initialize(context, appId);
        return this;
    }
}
