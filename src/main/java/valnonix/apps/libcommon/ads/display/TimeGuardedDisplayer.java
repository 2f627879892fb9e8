/*
 * Limits how often the wrapped displayer may show. show() is passed on only once the ThrottleTimer
 * interval has elapsed since the last successful show, whose time the timer records under the
 * given names.
 */
package valnonix.apps.libcommon.ads.display;

import android.content.Context;

import valnonix.apps.libcommon.throttle.ThrottleTimer;

public class TimeGuardedDisplayer implements Displayer {
    private Displayer displayer;
    private ThrottleTimer timeGuard;

    public TimeGuardedDisplayer(Context context, Displayer displayer) {
        this.displayer = displayer;
        timeGuard = new ThrottleTimer(context, "PrefsTimeGuardedInterstitialDisplayer", "LAST_AD_SHOW_TIME_KEY", 300L);
    }

    @Override
    public void load() {
        displayer.load();
    }

    @Override
    public boolean show() {
        boolean shown = false;
        if (timeGuard.isIntervalElapsed()) {
            shown = displayer.show();
        }

        // Only a successful show restarts the interval; a refused or empty show keeps the old
        // time, so the next call may try again.
        if (shown) {
            timeGuard.recordNow();
        }

        return shown;
    }

    @Override
    public void close() {
        displayer.close();
    }

    @Override
    public boolean isLoaded() {
        return displayer.isLoaded();
    }
}
