/*
 * A sequential displayer with one AdMob native ad, configured from the application's banner
 * settings plus a secondary native ad unit.
 */
package valnonix.apps.vd.ads;

import android.view.ViewGroup;

import valnonix.apps.libcommon.ads.config.AdSettings;
import valnonix.apps.libcommon.ads.config.AdUnitConfig;
import valnonix.apps.libcommon.ads.sequence.SequentialDisplayer;
import valnonix.apps.libcommon.ads.admob.NativeAdDisplayer;
import valnonix.apps.vd.application.MyApplication;

public class NativeBannerAd extends SequentialDisplayer {
	public NativeBannerAd(ViewGroup container) {
		AdSettings adSettings = MyApplication.getInstance().getBannerAd();
		AdUnitConfig secondaryAdUnit = MyApplication.getInstance().getNativeBannerAd();
		// Unlike the other wrappers, the store key here is fixed rather than supplied by the
		// caller.
		add(new NativeAdDisplayer(
				container,
				adSettings,
				secondaryAdUnit,
				"FileNativeBanner_AdMob",
				advanceListener));
	}
}
