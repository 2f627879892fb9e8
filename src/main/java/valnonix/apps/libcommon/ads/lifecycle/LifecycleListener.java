/*
 * Lifecycle calls that an ad host forwards to its ads; setPaused sets the paused state directly.
 */
package valnonix.apps.libcommon.ads.lifecycle;

public interface LifecycleListener {
    public void onResume();
    public void onPause();
    public void setPaused(boolean paused);
}
