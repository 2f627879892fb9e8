/*
 * Maps activity lifecycle events onto an AdManager. On Android N and later, ads are deactivated on
 * pause and in multi-window mode, and activated on a normal resume. Older versions use plain pause
 * and resume. setPaused lets the caller set the active state directly.
 */
package valnonix.apps.libcommon.ads.lifecycle;

import android.app.Activity;
import android.os.Build;

import valnonix.apps.libcommon.ads.sequence.AdManager;

public class LifecycleAdapter implements LifecycleListener {
    private Activity activity;
    private AdManager adManager;

    public LifecycleAdapter(Activity activity, AdManager adManager){
        this.activity = activity;
        this.adManager = adManager;
    }

    @Override
    public void onResume() {
        // isInMultiWindowMode() exists only from API level 24, so the version check must come
        // first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (activity.isInMultiWindowMode()) {
                adManager.deactivate();
            } else {
                adManager.activate();
            }
        }
        else {
            adManager.resume();
        }
    }

    @Override
    public void onPause() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            adManager.deactivate();
        }
        else {
            adManager.pause();
        }
    }

    @Override
    public void setPaused(boolean paused){
        if (paused){
            adManager.deactivate();
        }
        else {
            adManager.activate();
        }
    }
}
