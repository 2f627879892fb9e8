package valnonix.apps.vd.viewcontainer.internal.webbrowser.host;

/**
 * Callbacks for when the tab list becomes empty or gains tabs.
 */
public interface TabEventListener {
    void onTabsEmptied();
    void onTabsPopulated();
}
