/*
 * Per-activity lifecycle callbacks plus the foreground and background events inherited from
 * ForegroundListener; the dispatcher calls them without the saved-state Bundle.
 */
package valnonix.apps.libcommon.lifecycle.listener;

import android.app.Activity;

public interface ActivityListener extends ForegroundListener {

    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

}
