/*
 * Holds one fixed promo video id and its short URL, checks whether a URL matches that URL exactly,
 * and records in private shared preferences that the promo was shown.
 */
package valnonix.apps.vd.helper;

import android.content.Context;
import android.content.SharedPreferences;

import valnonix.apps.vd.application.MyApplication;

public class AppPromo {

    public static boolean isPromoUrl(String url) {
        // Calling equals on the constant makes a null url give false instead of throwing.
        return getVideoUrl().equals(url);
    }

    public static void markPromoShown() {
        // apply() stores the flag asynchronously, so the call returns before the write reaches
        // disk.
        getPromoPrefs().edit()
                .putBoolean("NEW_APP_URL_KEY", true)
                .apply();
    }

    private static SharedPreferences getPromoPrefs() {
        return MyApplication.getInstance()
                .getSharedPreferences("AppTutorial",
                        Context.MODE_PRIVATE);
    }

    public static String getVideoId() {
        return "S5cR-Wy-f_A";
    }

    public static String getVideoUrl() {
        return "http://youtu.be/S5cR-Wy-f_A";
    }

}
