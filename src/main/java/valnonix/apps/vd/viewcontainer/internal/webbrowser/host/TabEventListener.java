package valnonix.apps.vd.viewcontainer.internal.webbrowser.host;

/**
 * Callbacks for when a tab is shown and when its media list changes.
 */
public interface TabEventListener {
    void onTabShown();
    void onMediaChanged();
}
