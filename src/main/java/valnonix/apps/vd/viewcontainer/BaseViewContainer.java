/*
 * Abstract base that keeps a container's lifecycle as an integer from 0 to 4 and passes resume,
 * pause and multi-window changes on to a banner-ad lifecycle listener. Each transition method
 * checks the current state through one of the query methods before it changes the state. release
 * also destroys the ad holder. Subclasses call initBannerAd during their setup to replace the
 * no-op holder and listener with real ones. The other callbacks are defaults that subclasses can
 * override.
 */
package valnonix.apps.vd.viewcontainer;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.annotation.CallSuper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import valnonix.apps.libcommon.ads.lifecycle.LifecycleAdapter;
import valnonix.apps.libcommon.ads.lifecycle.LifecycleListener;
import valnonix.apps.libcommon.ads.lifecycle.NoOpLifecycleListener;
import valnonix.apps.libcommon.ads.sequence.AdManager;
import valnonix.apps.libcommon.ads.sequence.NullAdHolder;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.BannerAd;

/**
 * Lifecycle state machine for containers. prepare() moves 0 to 1, start() moves 1 to 2, resume()
 * moves 2 to 3, pause() moves 3 to 2, stop() moves 2 to 1, and release() moves any state except
 * 4 to 4. A callback made in the wrong state throws IllegalStateException, so overrides must call
 * super.
 */
public abstract class BaseViewContainer implements ViewContainer {

    /**
     * Holds 0 to 4. Only the transition methods write it, and each of the five query methods tests
     * for one value.
     */
    private int lifecycleState;
    private AdManager adHolder;
    private LifecycleListener bannerLifecycle;

    public BaseViewContainer() {
        lifecycleState = 0;
        // No-op holder and lifecycle listener are used until initBannerAd installs real ones.
        adHolder = new NullAdHolder();
        bannerLifecycle = new NoOpLifecycleListener();
    }

    @Override
    @CallSuper
    public void prepare() {
        if (!needsPrepare()) {
            throw new IllegalStateException("prepare() called in wrong state: " + lifecycleState);
        }
        lifecycleState = 1;
    }

    @Override
    @CallSuper
    public void start() {
        if (!needsStart()) {
            throw new IllegalStateException("start() called in wrong state: " + lifecycleState);
        }
        lifecycleState = 2;
    }

    @Override
    @CallSuper
    public void resume() {
        if (!isStarted()) {
            throw new IllegalStateException("resume() called in wrong state: " + lifecycleState);
        }
        lifecycleState = 3;
        // The listener is called only after the state check passes, so a rejected resume never
        // reaches it.
        bannerLifecycle.onResume();
    }

    @Override
    @CallSuper
    public void pause() {
        if (!isResumed()) {
            throw new IllegalStateException("pause() called in wrong state: " + lifecycleState);
        }
        lifecycleState = 2;
        bannerLifecycle.onPause();
    }

    @Override
    @CallSuper
    public void stop() {
        // Requires state 2, so pause() must run before stop().
        if (!isStarted()) {
            throw new IllegalStateException("stop() called in wrong state: " + lifecycleState);
        }
        lifecycleState = 1;
    }

    @Override
    @CallSuper
    public void release() {
        // Allowed from any state except 4, so a container can be released only once.
        if (isReleased()) {
            throw new IllegalStateException("release() called in wrong state: " + lifecycleState);
        }
        lifecycleState = 4;
        // Destroys whichever holder is current: the NullAdHolder if initBannerAd never ran,
        // otherwise the BannerAd it created.
        adHolder.destroy();
    }

    @Override
    @CallSuper
    public void setMultiWindowMode(boolean inMultiWindowMode) {
        // The flag goes straight to the listener's paused setting with no state check, so it can
        // arrive in any lifecycle state.
        bannerLifecycle.setPaused(inMultiWindowMode);
    }

    @Override
    @CallSuper
    public void onBackground() { }

    @Override
    @CallSuper
    public void onForeground() { }

    @Override
    public boolean needsPrepare() {
        return lifecycleState == 0;
    }

    @Override
    public boolean needsStart() {
        return lifecycleState == 1;
    }

    @Override
    public boolean isStarted() {
        return lifecycleState == 2;
    }

    @Override
    public boolean isResumed() {
        return lifecycleState == 3;
    }

    @Override
    public boolean isReleased() {
        return lifecycleState == 4;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This default reports every item as handled, unlike the other defaults here, which return
        // false.
        return true;
    }

    // Internal

    protected void initBannerAd(View root, String bannerId) {
        // root must be the inflated layout that contains bannerAdContainer; any other view makes
        // this throw.
        ViewGroup container = root.findViewById(R.id.bannerAdContainer);
        if (container == null) {
            throw new RuntimeException("bannerAdContainer not found");
        }

        // getActivity() is read two lines below. A subclass that calls this from its constructor
        // passes whatever activity it has set by then, and FileViewContainer assigns its field
        // first.
        adHolder = new BannerAd(container, bannerId);
        adHolder.load();
        bannerLifecycle = new LifecycleAdapter(getActivity(), adHolder);
    }

    public abstract Activity getActivity();

    public abstract String getTitle();
}
