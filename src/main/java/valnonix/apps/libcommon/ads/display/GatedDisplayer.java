package valnonix.apps.libcommon.ads.display;

import valnonix.apps.libcommon.lifecycle.StatusProvider;

/**
 * Wraps another displayer and lets show() through only while the status provider allows it; load,
 * close and isLoaded pass straight through.
 */
public class GatedDisplayer implements Displayer {
    private Displayer displayer;
    private StatusProvider eligibility;

    public GatedDisplayer(StatusProvider activityStatus, Displayer displayer) {
        this.eligibility = activityStatus;
        this.displayer = displayer;
    }

    @Override
    public void load() {
        displayer.load();
    }

    @Override
    public boolean show() {
        // Short-circuit order matters: the wrapped displayer's show() runs only after both status
        // checks pass, so nothing is shown when the gate is closed.
        return eligibility.isInForeground() && !eligibility.isAdsDisabled() && displayer.show();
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
