/*
 * A view sequence holding one AdMob banner, built from the application's banner settings.
 */
package valnonix.apps.vd.ads;

import android.view.ViewGroup;

import valnonix.apps.libcommon.ads.sequence.ViewSequence;
import valnonix.apps.vd.application.MyApplication;

public class BannerAd extends ViewSequence {
	public BannerAd(ViewGroup container, String adStoreKey) {
		// The fully qualified name is needed because the child class has the same simple name; the
		// store key gets an "_AdMob" suffix.
		addChild(new valnonix.apps.libcommon.ads.admob.BannerAd(container, MyApplication.getInstance().getBannerAd(), adStoreKey + "_AdMob", listener));
	}
}
