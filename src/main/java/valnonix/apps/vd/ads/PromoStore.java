/*
 * Static helpers that check whether the promoted companion package is missing from the device and
 * return its store page address for promotion.
 */
package valnonix.apps.vd.ads;

import android.content.Context;

import valnonix.apps.libcommon.device.PackageChecker;
import valnonix.apps.vd.application.MyApplication;

public class PromoStore {
	public static boolean isInstavdMissing() {
		// Returns true when the package checker reports the package as not installed.
		return !new PackageChecker(getAppContext()).isPackageInstalled("valnonix.apps.instavd");
	}

	private static Context getAppContext() {
		return MyApplication.getInstance();
	}

	public static String getStoreUrl() {
		return "https://play.google.com/store/apps/details?id=valnonix.apps.instavd&utm_source=inhouse&utm_medium=main_menu";
	}
}
