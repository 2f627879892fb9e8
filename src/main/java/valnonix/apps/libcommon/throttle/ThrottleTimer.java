/*
 * Stores the last recorded moment, in whole seconds since the epoch, under one key of a private
 * SharedPreferences file and compares it with a fixed interval. Callers check isIntervalElapsed
 * and call recordNow when the throttled action runs.
 */
package valnonix.apps.libcommon.throttle;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Timer that can be used for throttling calls that are allowed only once a fixed time interval.
 */
public class ThrottleTimer {

    private SharedPreferences prefs;
    private String key;
    private long intervalSeconds;

    public ThrottleTimer(Context context, String preferencesName, String key, long intervalSeconds) {
        this.prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        this.key = key;
        this.intervalSeconds = intervalSeconds;
    }

    public boolean isIntervalElapsed() {
        // Before any recordNow the stored default of 0 is read, so the first check passes for any
        // interval up to the current epoch seconds.
        return nowSeconds() - getLastRecorded() >= intervalSeconds;
    }

    public void recordNow() {
        prefs.edit().putLong(key, nowSeconds()).apply();
    }

    private long getLastRecorded() {
        return prefs.getLong(key, 0);
    }

    private long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }
}
