// Part of the AdMob SDK stand-in (see MobileAds): the outcome of the next load and the posting of
// every callback to the main looper, never inside the call that caused it.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

final class StandInLoads {
    static final int SUCCESS = -1;
    static int nextError = SUCCESS;

    private StandInLoads() {
    }

    /**
     * Returns the error the next load ends in, SUCCESS when none was asked for, and clears it.
     */
    static int takeOutcome() {
        int outcome = nextError;
        nextError = SUCCESS;
        return outcome;
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
