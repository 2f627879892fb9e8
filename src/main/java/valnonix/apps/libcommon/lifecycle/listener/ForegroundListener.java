/*
 * Notified when the app's first activity starts and when its last one stops.
 */
package valnonix.apps.libcommon.lifecycle.listener;

public interface ForegroundListener {

    void onForeground();

    void onBackground();

}
