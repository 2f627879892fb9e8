/*
 * Implements every ActivityListener callback as an empty method, so subclasses override only the
 * events they need. ForegroundAdapter relies on this to handle just onForeground and onBackground
 * and ignore the per-activity events.
 */
package valnonix.apps.libcommon.lifecycle.adapter;

import android.app.Activity;

import valnonix.apps.libcommon.lifecycle.listener.ActivityListener;

public class ActivityListenerAdapter implements ActivityListener {

    @Override
    public void onForeground() {

    }

    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onBackground() {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

}
