/*
 * A lifecycle listener whose calls all do nothing, for hosts that need a listener but no ad
 * reactions.
 */
package valnonix.apps.libcommon.ads.lifecycle;

public class NoOpLifecycleListener implements LifecycleListener {
    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void setPaused(boolean paused) {

    }
}
