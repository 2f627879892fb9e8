/*
 * Owns the list of browser tabs and keeps three views in step with it: the single WebView in the
 * browser container, the row of tab views in the tab switcher, and the empty-view container. The
 * current tab is never stored; each lookup matches the browser container's first child against
 * every tab's WebView, so swapping that child in showTab is what switches tabs. Callbacks from
 * WebView clients arrive with a WebView and are routed to the tab that owns it, and are dropped
 * when no tab matches. Showing the switcher starts an action mode, a once-per-second thumbnail
 * refresh and a layout listener and locks the drawers; hiding undoes each of these. The tab row
 * lives in either a portrait or a landscape scroll view, swapped when orientation changes.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.host;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.device.ScreenUtils;
import valnonix.apps.libcommon.screen.ChangeTracker;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.device.UserAgents;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.MediaEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview.EmptyViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.factory.WebViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditFactoryCallback;

public class TabManager {

    private static final String TAG = "TabManager";

    private MasterActivity activity;

    private WebViewFactory webViewFactory;
    private LinearLayout tabsContainer;
    private ScrollView portraitScrollView;
    private HorizontalScrollView landscapeScrollView;
    private FrameLayout tabsViewContainer;
    private FrameLayout browserViewContainer;
    private FrameLayout emptyViewContainer;

    /**
     * Order here matches the order of tab views in tabsContainer; the click listeners turn a
     * clicked view back into an index into this list.
     */
    private List<WebBrowserView> tabs = new ArrayList<>();
    private UrlEditFactoryCallback urlEditFactory;

    private ToolbarController toolbarController;

    private ChangeTracker orientationChecker;

    private LayoutListener layoutTracker = new LayoutListener();

    private ActionMode actionMode;

    private ScreenshotHelper screenshotHelper;

    private TabEventListener tabEventListener;
    private TabManagerListener tabManagerListener;

    /**
     * The same Handler must post and remove the screenshot task, otherwise stopScreenShotTimer
     * would not cancel it.
     */
    private Handler handler = new Handler();
    /**
     * A single Runnable instance is kept so removeCallbacks can match the one that was posted.
     */
    private Runnable screenShotTask = new ScreenShotUpdater();

    public interface TabManagerListener {
        void onTabsShown();
        void onTabsHidden();
        void onTabSwitched();
    }

    public TabManager(ToolbarController toolbarController, MasterActivity activity, View parentView,
                      UrlEditFactoryCallback urlEditFactory,
                      EmptyViewFactory emptyViewFactory,
                      TabManagerListener tabManagerListener,
                      TabEventListener tabEventListener) {

        this.toolbarController = toolbarController;
        this.activity = activity;
        this.tabsViewContainer = parentView.findViewById(R.id.tabsScrollViewContainer);
        this.browserViewContainer = parentView.findViewById(R.id.browserViewContainer);
        this.emptyViewContainer = parentView.findViewById(R.id.emptyViewContainer);
        this.urlEditFactory = urlEditFactory;
        // The browser container is passed as primary and the empty-view container as secondary, so
        // thumbnails are sized from whichever of the two is visible.
        this.screenshotHelper = new ScreenshotHelper(browserViewContainer, emptyViewContainer, emptyViewFactory);
        this.tabManagerListener = tabManagerListener;
        this.tabEventListener = tabEventListener;
        this.orientationChecker = new ChangeTracker();

        // Must run after tabsViewContainer is assigned, because it looks up both scroll views
        // inside it and picks tabsContainer; the tab list is still empty, so no tab views are
        // added yet.
        initViews();
    }

    /**
     * createTab passes whatever factory is set at that moment, so this must be called before the
     * first tab is created.
     */
    public void setWebViewFactory(WebViewFactory webViewFactory) {
        this.webViewFactory = webViewFactory;
    }

    public void pauseCurrentTab() {
        if (hasTabs()) {
            getCurrentTab().pause();
        }
    }

    public void resumeCurrentTab() {
        if (hasTabs()) {
            getCurrentTab().resume();
        }
    }

    /**
     * Unlike removeAllTabs, this also empties the browser container, so getCurrentTab returns null
     * afterwards.
     */
    public void clearTabs() {
        for (WebBrowserView tab : tabs) {
            tab.destroy();
        }

        browserViewContainer.removeAllViews();
        tabsContainer.removeAllViews();
        tabs.clear();
    }

    /**
     * Media collected for the previous page is cleared before navigating, and container visibility
     * is recomputed so the empty view gives way once the tab reports a loaded URL.
     */
    public void loadUrl(String url) {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.clearMedia();
            tab.loadUrl(url);
            updateContainerVisibility();
        }
    }

    public void loadHomePage() {
        loadUrl(AppSettings.getBrowserStartPage());
    }

    public boolean canGoBack() {
        WebBrowserView tab = getCurrentTab();
        return tab != null && tab.canGoBack();
    }

    public void goBack() {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.clearMedia();
            tab.goBack();
        }
    }

    public void goForward() {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.clearMedia();
            tab.goForward();
        }
    }

    public void reload() {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.reload();
        }
    }

    public void reloadTabsOfHost(String host) {
        for (WebBrowserView tab : tabs) {
            tab.reloadIfHostMatches(host);
        }
    }

    public String getTitle() {
        // hasTabs guards the empty list, in which case an empty string is returned rather than
        // null.
        return hasTabs() ? getCurrentTab().getTitle() : "";
    }

    public String getUrl() {
        return hasTabs() ? getCurrentTab().getUrl() : "";
    }

    public void updateThumbnail(WebView webView, Bitmap favicon) {
        WebBrowserView tab = findTab(webView);

        if (tab != null) {
            tab.setThumbnail(favicon);
        }
    }

    public void clearTabsData() {
        for (WebBrowserView tab : tabs) {
            tab.clearData();
        }
    }

    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        WebBrowserView tab = findTab(webView);

        if (tab != null) {
            tab.onPageStarted(url, favicon);
        }
    }

    public void updateTitle(WebView webView, String title) {
        WebBrowserView tab = findTab(webView);

        if (tab != null) {
            tab.setHistoryTitle(title);
        }
    }

    public void updateUrl(WebView webView, String url) {
        WebBrowserView tab = findTab(webView);

        if (tab != null) {
            tab.addToHistory(url);
        }
    }

    /**
     * Media is stored on the tab that owns the reporting WebView, not on the current tab, so tabs
     * in the background keep their own lists.
     */
    public void onRecommendedMediaFound(WebView webView, String url) {
        WebBrowserView tab = findTab(webView);

        if (tab != null) {
            tab.addRecommendedMedia(url);
        }
    }

    public void onOtherMediaFound(WebView webView, String url) {
        WebBrowserView tab = findTab(webView);

        if (tab != null) {
            tab.addRegularMedia(url);
        }
    }

    public List<MediaEntry> getMedia() {
        WebBrowserView tab = getCurrentTab();

        // A new empty list is returned when there is no current tab, never null.
        return tab != null ? tab.getMedia() : new ArrayList<>();
    }

    public boolean hasMedia() {
        WebBrowserView tab = getCurrentTab();

        return tab != null && tab.hasMedia();
    }

    public int getMediaCount() {
        WebBrowserView tab = getCurrentTab();

        return tab != null ? tab.getMediaCount() : 0;
    }

    public void setMediaSeen(boolean seen) {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.setMediaSeen(seen);
        }
    }

    public boolean isMediaSeen() {
        WebBrowserView tab = getCurrentTab();

        return tab != null && tab.isMediaSeen();
    }

    public boolean isSearchVisible() {
        WebBrowserView tab = getCurrentTab();

        return tab != null && tab.isSearchVisible();
    }

    public void showSearch() {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.showSearch();
        }
    }

    public void hideSearch() {
        WebBrowserView tab = getCurrentTab();

        if (tab != null) {
            tab.hideSearch();
        }
    }

    public void addTab() {
        addTabWithUrl(null);
    }

    /**
     * The new tab is appended, so tabs.size() - 1 is its index; showing it also hides the
     * switcher.
     */
    public void addTabWithUrl(String url) {
        createTab(url, false);
        onTabClicked(tabs.size() - 1);
    }

    public void addIncognitoTab() {
        addIncognitoTabWithUrl(null);
    }

    public void addIncognitoTabWithUrl(String url) {
        createTab(url, true);
        onTabClicked(tabs.size() - 1);
    }

    public boolean hasTabs() {
        return getTabCount() > 0;
    }

    public int getTabCount() {
        return tabs.size();
    }

    /**
     * Only showTab adds children here, one at a time after removeAllViews, so the first child is
     * the shown WebView; the result is null when the container is empty or its child belongs to no
     * tab in the list, such as one already removed.
     */
    public WebBrowserView getCurrentTab() {
        return browserViewContainer.getChildCount() > 0 ? findTab((WebView) browserViewContainer.getChildAt(0)) : null;
    }

    public boolean isCurrentTabIncognito() {
        return hasTabs() && getCurrentTab().isIncognito();
    }

    public void applyDefaultUserAgent() {
        String userAgent = UserAgents.getUserAgent();

        for (WebBrowserView tab : tabs) {
            tab.setUserAgent(userAgent);
        }
    }

    public boolean isVisible() {
        return tabsViewContainer.getVisibility() == View.VISIBLE;
    }

    public void toggleVisibility() {
        if (isVisible()) {
            hide();
        } else {
            show();
        }
    }

    public void show() {
        // Repeated calls are no-ops; making the container visible first lets the posted scroll run
        // against a visible switcher.
        if (!isVisible()) {
            tabsViewContainer.setVisibility(View.VISIBLE);
            scrollToCurrentTab();
            startScreenShotTimer();
            startActionMode();
            layoutTracker.registerLayoutListener();
            activity.lockDrawers();
            tabManagerListener.onTabsShown();
        }
    }

    public void hide() {
        if (isVisible()) {
            // Visibility is set to GONE before finishing the action mode, so the hide() call made
            // from onDestroyActionMode returns immediately instead of repeating these steps.
            tabsViewContainer.setVisibility(View.GONE);
            stopScreenShotTimer();
            finishActionMode();
            layoutTracker.unregisterLayoutListener();
            activity.unlockDrawers();
            tabManagerListener.onTabsHidden();
        }
    }

    /**
     * The tab row is rebuilt only when the tracker reports a change.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (orientationChecker.hasChanged()) {
            updateScrollViewLayout();
        }
    }

    private void onTabClicked(int index) {
        showTab(index);
        hide();
    }

    /**
     * Does nothing unless the empty-view container has a child; otherwise exactly one of the two
     * containers is made visible.
     */
    private void updateContainerVisibility() {
        if (!isEmptyViewAttached()) {
            return;
        }

        if (shouldShowBrowser()) {
            browserViewContainer.setVisibility(View.VISIBLE);
            emptyViewContainer.setVisibility(View.GONE);
        } else {
            browserViewContainer.setVisibility(View.GONE);
            emptyViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Invalid indexes, including -1 from a click listener, and the tab already shown are ignored;
     * otherwise the old tab is paused before its WebView is swapped out and the new one resumed
     * after.
     */
    private void showTab(int index) {
        WebBrowserView currentTab = getCurrentTab();

        if (isValidIndex(index) && tabs.get(index) != currentTab) {
            if (currentTab != null) {
                currentTab.pause();
            }

            browserViewContainer.removeAllViews();
            browserViewContainer.addView(tabs.get(index).getWebView());

            tabs.get(index).resume();
            updateContainerVisibility();
        }
    }

    /**
     * The empty-view state is sampled at creation time, and both click listeners are handed over
     * so the tab's views report clicks back here.
     */
    private void createTab(String url, boolean incognitoMode) {
        WebBrowserView tab = new WebBrowserView(url, incognitoMode, activity,
                toolbarController, webViewFactory, urlEditFactory, screenshotHelper,
                isEmptyViewAttached(), tabEventListener, tabClickListener, closeClickListener);

        tabs.add(tab);
        tabsContainer.addView(tab.getTabView());
    }

    /**
     * If the current tab is removed, its right neighbour is shown first, or its left one when it
     * is last: with three tabs, removing index 0 shows 1 and removing index 2 shows 1. showTab
     * does not change the list, so index still points at the same entry afterwards. A sole tab is
     * only paused and its WebView stays in the browser container until the next showTab replaces
     * it.
     */
    private void removeTab(int index) {
        if (!isValidIndex(index)) {
            return;
        }

        WebBrowserView currentTab = getCurrentTab();
        WebBrowserView toRemove = tabs.get(index);

        if (toRemove == currentTab) {
            if (tabs.size() > 1) {
                showTab(index < tabs.size() - 1 ? index + 1 : index - 1);
            } else {
                toRemove.pause();
            }
        }

        toRemove.destroy();
        tabsContainer.removeView(tabs.get(index).getTabView());
        tabs.remove(index);
    }

    /**
     * Only the shown tab is paused before destruction; the browser container is left as is, and
     * removeAllAndAddTab relies on the following addTab, whose showTab replaces the stale child.
     */
    private void removeAllTabs() {
        WebBrowserView currentTab = getCurrentTab();

        for (WebBrowserView tab : tabs) {
            if (tab == currentTab) {
                tab.pause();
            }

            tab.destroy();
        }

        tabsContainer.removeAllViews();
        tabs.clear();
    }

    private boolean isValidIndex(int index) {
        return index >= 0 && index < tabs.size();
    }

    /**
     * Linear search in list order; null when no tab claims the WebView.
     */
    private WebBrowserView findTab(WebView webView) {
        for (int i = 0; i < tabs.size(); i++) {
            if (tabs.get(i).isCurrentWebView(webView)) {
                return tabs.get(i);
            }
        }

        return null;
    }

    private boolean isEmptyViewAttached() {
        return emptyViewContainer.getChildCount() > 0;
    }

    /**
     * The browser is shown only once the current tab has loaded a URL; until then the empty view
     * stays.
     */
    private boolean shouldShowBrowser() {
        return hasTabs() && getCurrentTab().isUrlLoaded();
    }

    private void scrollToCurrentTab() {
        final WebBrowserView tab = getCurrentTab();

        if (tab == null) {
            return;
        }

        // The scroll is posted rather than run inline, so tab view positions are read after the
        // current call returns instead of during the visibility change.
        Handler handler = new Handler();

        handler.post(new Runnable() {
            @Override
            public void run() {
                View tabView = tab.getTabView();

                if (ScreenUtils.isPortrait()) {
                    // Scrolls vertically to the tab's bottom edge; ScrollView clamps this to its
                    // maximum scroll.
                    portraitScrollView.smoothScrollTo(0, tabView.getBottom());
                } else {
                    // Centres the tab horizontally: a tab spanning 800 to 1100 in a 1000-wide view
                    // gives (1900 - 1000) / 2 = 450, so the tab centre 950 lands at 500.
                    landscapeScrollView.smoothScrollTo((tabView.getLeft() + tabView.getRight() - landscapeScrollView.getWidth()) / 2, 0);
                }
            }
        });
    }

    private void startActionMode() {
        // The null check prevents a second action mode; finishActionMode resets the field so the
        // next show starts a new one.
        if (actionMode == null) {
            actionMode = activity.startSupportActionMode(actionModeCallback);
        }
    }

    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private void startScreenShotTimer() {
        // Posts immediately; the updater then reposts itself each second until stopScreenShotTimer
        // removes it.
        handler.post(screenShotTask);
    }

    private void stopScreenShotTimer() {
        handler.removeCallbacks(screenShotTask);
    }

    private void initViews() {
        portraitScrollView = tabsViewContainer.findViewById(R.id.tabsPortraitScrollView);
        landscapeScrollView = tabsViewContainer.findViewById(R.id.tabsLandscapeScrollView);

        updateScrollViewLayout();
    }

    private void updateScrollViewLayout() {
        if (ScreenUtils.isPortrait()) {
            switchTabLayout(portraitScrollView, R.id.tabsPortraitContainer, landscapeScrollView);
        } else {
            switchTabLayout(landscapeScrollView, R.id.tabsLandscapeContainer, portraitScrollView);
        }
    }

    /**
     * Tab views are removed from the old container first because a view can have only one parent,
     * and adding one that still has a parent throws IllegalStateException.
     */
    private void switchTabLayout(View newView, int containerId, View oldView) {
        if (tabsContainer != null) {
            tabsContainer.removeAllViews();
        }

        tabsContainer = newView.findViewById(containerId);

        addAllTabViews();

        newView.setVisibility(View.VISIBLE);
        oldView.setVisibility(View.GONE);
    }

    private void addAllTabViews() {
        for (WebBrowserView tab : tabs) {
            tabsContainer.addView(tab.getTabView());
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // For a view belonging to no tab the index is -1, which showTab ignores, but the
            // switcher is still hidden and the listener notified.
            onTabClicked(indexOfTabView(v));
            tabManagerListener.onTabSwitched();
        }

        private int indexOfTabView(View view) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).isTabView(view)) {
                    return i;
                }
            }

            return -1;
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            removeTab(indexOfCloseView(v));

            // Closing the last tab immediately creates a fresh one, so the manager never stays
            // without tabs after a close click.
            if (tabs.isEmpty()) {
                addTab();
            }
        }

        private int indexOfCloseView(View view) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).isCloseTabView(view)) {
                    return i;
                }
            }

            return -1;
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.browser_vc_tabs_actions, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.addTab:
                    addTab();
                    return true;

                case R.id.addIncognitoTab:
                    addIncognitoTab();
                    return true;

                case R.id.removeAllTabs:
                    removeAllAndAddTab();
                    return true;

                default:
                    return false;
            }
        }

        private void removeAllAndAddTab() {
            removeAllTabs();
            addTab();
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the action mode by any route, including the back button, hides the switcher.
            hide();
        }
    };

    /**
     * Reschedules itself before refreshing, so it repeats every 1000 ms while the switcher is
     * shown; only the current tab's view is refreshed each time.
     */
    private class ScreenShotUpdater implements Runnable {
        @Override
        public void run() {
            handler.postDelayed(screenShotTask, 1000);

            WebBrowserView currentTab = getCurrentTab();

            if (currentTab != null) {
                currentTab.refreshTabView();
            }

            Logger.verbose(TAG, "ScreenShotUpdateTimedTask");
        }
    }

    /**
     * Refreshes every tab view only when tabsContainer's size differs from the last seen one;
     * starting at 0x0 means the first measured layout always triggers a refresh.
     */
    private class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int lastWidth = 0;
        private int lastHeight = 0;

        @Override
        public void onGlobalLayout() {
            if (lastWidth != tabsContainer.getWidth() || lastHeight != tabsContainer.getHeight()) {
                lastWidth = tabsContainer.getWidth();
                lastHeight = tabsContainer.getHeight();

                for (WebBrowserView tab : tabs) {
                    tab.refreshTabView();
                }
            }
        }

        public void registerLayoutListener() {
            // A ViewTreeObserver that is no longer alive throws IllegalStateException on add or
            // remove, so both calls check isAlive first.
            if (tabsContainer.getViewTreeObserver().isAlive()) {
                tabsContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }

        public void unregisterLayoutListener() {
            if (tabsContainer.getViewTreeObserver().isAlive()) {
                tabsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    }
}
