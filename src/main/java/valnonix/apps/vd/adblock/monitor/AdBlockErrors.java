package valnonix.apps.vd.adblock.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The broadcast a failed ad-block list download sends, and its reading on the receiving side.
 */
public class AdBlockErrors {
    public static final String ACTION = "valnonix.apps.vd.adblock.ERROR";
    public static final String SUBSCRIBE_FAILED = "adBlockSubscribeFailed";

    /**
     * The extra keys are private, so senders and readers both go through this class.
     */
    private static final String ERROR_PARAM = "adBlockErrorParam";
    private static final String LOCATION_PARAM = "adBlockErrorLocationParam";

    private AdBlockErrors() {
    }

    /**
     * Tells the app that the list at location could not be subscribed to.
     */
    public static void sendSubscribeError(Context context, String location) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(ERROR_PARAM, SUBSCRIBE_FAILED);
        intent.putExtra(LOCATION_PARAM, location);
        context.sendBroadcast(intent);
    }

    public static boolean isAdBlockError(Intent intent) {
        // A null intent, or one with another action, is not an ad-block error.
        return intent != null && ACTION.equals(intent.getAction());
    }

    public static String getError(Intent intent) {
        return getString(intent, ERROR_PARAM);
    }

    public static boolean isKnownError(String error) {
        // Only SUBSCRIBE_FAILED counts; the empty string getError gives for a missing extra does
        // not.
        return SUBSCRIBE_FAILED.equals(error);
    }

    /**
     * The location of the list that failed.
     */
    public static String getLocation(Intent intent) {
        return getString(intent, LOCATION_PARAM);
    }

    private static String getString(Intent intent, String key) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        // A null intent, missing extras, a missing key or a null value all read as "", never null.
        return extras != null ? extras.getString(key, "") : "";
    }
}
