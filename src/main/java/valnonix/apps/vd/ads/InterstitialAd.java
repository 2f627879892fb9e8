/*
 * An interstitial chain with one AdMob displayer, created from the application's ad settings.
 */
package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.libcommon.ads.display.ChainedDisplayer;
import valnonix.apps.libcommon.ads.admob.InterstitialDisplayer;
import valnonix.apps.vd.application.MyApplication;

public class InterstitialAd extends ChainedDisplayer {
	public InterstitialAd(Context context, String adStoreKey) {
		// The store key gets an "_AdMob" suffix, and the inherited advance listener is passed to
		// the displayer.
		add(new InterstitialDisplayer(context, MyApplication.getInstance().getBannerAd(), adStoreKey + "_AdMob", advanceListener));
	}
}
