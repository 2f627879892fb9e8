/*
 * Base for per-app ad settings. Subclasses give the ad unit id, the layout and the opt-out flag,
 * and shouldSkipAds() combines the opt-out with the premium status read through the context.
 */
package valnonix.apps.libcommon.ads.config;

import android.content.Context;

import valnonix.apps.libcommon.premium.PremiumStatus;

public abstract class AdSettings {
    private PremiumStatus premiumStatus;

    public AdSettings(Context context) {
        premiumStatus = new PremiumStatus(context);
    }

    public boolean shouldSkipAds() {
        return isOptedOut() || premiumStatus.isPremium();
    }

    public abstract String getAdUnitId();
    public abstract int getLayoutId();
    protected abstract boolean isOptedOut();
}
