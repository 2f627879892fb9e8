package valnonix.apps.vd.viewcontainer.files.navigation;

/**
 * Holds back a navigation action until its screen can take it. push runs the callback at once
 * when the ready check allows it, otherwise keeps it (only the last one) for resume.
 */
public class DeferredNavigation {

    private ReadyCheck readyCheck;
    private NavigationCallback pending;

    public DeferredNavigation(ReadyCheck readyCheck) {
        this.readyCheck = readyCheck;
    }

    public void push(NavigationCallback callback) {
        if (readyCheck.isReady()) {
            // A ready push drops any older pending one, so that one cannot run later after this
            // newer navigation.
            pending = null;
            callback.onNavigate();
        } else {
            // Replaces any earlier pending callback, so only the latest one survives.
            pending = callback;
        }
    }

    /**
     * Runs and drops the callback kept while the screen could not take it.
     */
    public void resume() {
        NavigationCallback callback = pending;
        // Cleared before running, so a callback that pushes again is kept, and a second resume
        // runs nothing.
        pending = null;
        if (callback != null) {
            callback.onNavigate();
        }
    }

    public interface NavigationCallback {
        void onNavigate();
    }

    public interface ReadyCheck {
        boolean isReady();
    }
}
