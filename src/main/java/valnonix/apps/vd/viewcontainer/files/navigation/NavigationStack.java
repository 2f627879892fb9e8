package valnonix.apps.vd.viewcontainer.files.navigation;

/**
 * Holds back a navigation action until its screen can take it. push runs the callback at once
 * when the root check allows it, otherwise keeps it (only the last one) for resume.
 */
public class NavigationStack {

    private RootCheck rootCheck;
    private NavigationCallback pending;

    public NavigationStack(RootCheck rootCheck) {
        this.rootCheck = rootCheck;
    }

    public void push(NavigationCallback callback) {
        if (rootCheck.isAtRoot()) {
            pending = null;
            callback.onNavigate();
        } else {
            pending = callback;
        }
    }

    /**
     * Runs and drops the callback kept while the screen could not take it.
     */
    public void resume() {
        NavigationCallback callback = pending;
        pending = null;
        if (callback != null) {
            callback.onNavigate();
        }
    }

    public interface NavigationCallback {
        void onNavigate();
    }

    public interface RootCheck {
        boolean isAtRoot();
    }
}
