package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.libcommon.ads.display.Displayer;
import valnonix.apps.libcommon.ads.display.GatedDisplayer;
import valnonix.apps.libcommon.ads.display.TimeGuardedDisplayer;
import valnonix.apps.libcommon.lifecycle.StatusProvider;
import valnonix.apps.libcommon.throttle.ThrottleTimer;
import valnonix.apps.vd.application.MyApplication;

public class InterstitialManager {
	/**
	 * Persists the last show time in preferences, so the delay holds across process restarts.
	 */
	private static ThrottleTimer showDelayPrefs = new ThrottleTimer(getAppContext(),
			"PrefsInterstitialSingleton",
			"FIRST_AD_SHOW_ON_PAGE_LOAD_DELAY_KEY",
			5L);

	//region Display/test ad status/display
	public static void showAd() {
		get().show();
	}

	public static boolean isAdLoaded() {
		return get().isLoaded();
	}
	//endregion

	//region Show delay
	// The ad is only shown once the show delay has elapsed and the ad is loaded.
	public static boolean canShowAd() {
		// The delay is checked first, so the ad's loaded state is only read once the interval has
		// elapsed.
		if (!showDelayPrefs.isIntervalElapsed()) {
			return false;
		}

		return isAdLoaded();
	}

	// A page that starts loading shows the ad once the delay has passed and it is loaded.
	public static void onPageLoadStarted() {
		if (canShowAd()) {
			showAd();
		}
	}

	public static void resetShowDelay() {
		// Restarts the delay from the current time.
		showDelayPrefs.recordNow();
	}
	//endregion

	public static void reset() {
		// Does nothing when no ad has been created yet, so calling it does not force a load. The
		// closed chain is dropped, so a later call builds a fresh one.
		if (interstitial != null) {
			interstitial.close();
			interstitial = null;
		}
	}

	//region Interstitial ad
	private static Displayer interstitial = null;

	/**
	 * Lazily creates the shared displayer and starts loading its first ad; this is not
	 * synchronized, so it assumes a single thread.
	 */
	private static Displayer get() {
		if (interstitial == null) {
			interstitial = createAd();
			interstitial.load();
		}
		return interstitial;
	}

	private static Displayer createAd() {
		// Wraps the ad in a time guard, then a status gate keyed to the application.
		return new GatedDisplayer(
				getAdContext(),
				new TimeGuardedDisplayer(
						getAppContext(),
						new InterstitialAd(getAppContext(), "Interstitial")));
	}
	//endregion

	//region Contexts
	private static StatusProvider getAdContext() {
		return MyApplication.getInstance();
	}

	private static Context getAppContext() {
		return MyApplication.getInstance();
	}
	//endregion
}
