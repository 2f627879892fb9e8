/*
 * Hosts the web browser screen. It inflates the root layout, builds a TabManager plus bookmark,
 * download and fullscreen-video controllers that share it, and routes lifecycle, back, menu and
 * URL-field events to them. Lifecycle calls come in pairs: start registers a refresh broadcast
 * receiver that stop unregisters, and resume saves action bar options that pause restores. Typing
 * in the URL field filters a history panel, which shows itself when its adapter reports items and
 * hides on submit, on a pick, on empty text or on a tap outside. Release can wipe browsing data
 * and then closes all tabs.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import valnonix.apps.libcommon.keyboard.KeyboardHelper;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.menu.MenuTinter;
import valnonix.apps.libcommon.recyclerview.DividerDecoration;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.config.ToolbarPopupMenu;
import valnonix.apps.vd.config.ToolbarPopupMenu.MenuItemHandler;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.helper.AppNavigator;
import valnonix.apps.vd.helper.GoogleSearch;
import valnonix.apps.vd.progress.ProgressTracker;
import valnonix.apps.vd.viewcontainer.BaseViewContainer;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.HistoryAdapter;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.adapter.HistoryAdapter.HistoryListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.BookmarkPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.DownloadFabController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.DownloadSheet;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.FullscreenVideoHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BookmarkSaver;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.IconGenerator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.emptyview.EmptyViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.factory.WebViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabEventListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager.TabManagerListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.menu.MoreActionsMenu;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditFactoryCallback;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditFactoryCallback.UrlEditKeyCallback;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlKeyListener;

/**
 * Base for browser screens. Subclasses supply the URL field, the empty view, whether new tabs
 * load the home page, the title and history support.
 */
public abstract class BrowserContainer extends BaseViewContainer implements MenuItemHandler {

    private static final String TAG = "BrowserContainer";

    /**
     * One receiver instance is kept, so stop() unregisters the same object that start()
     * registered.
     */
    private BroadcastReceiver refreshReceiver = new RefreshReceiver();

    private MasterActivity activity;
    private ToolbarController toolbarController;
    private ProgressTracker progressTracker;
    private View rootView;

    private TabManager tabManager;
    private BookmarkPanel bookmarkPanel;
    private DownloadSheet downloadSheet;
    private DownloadFabController downloadFab;
    private FullscreenVideoHelper fullscreenVideo;

    private ViewGroup historyContainer;
    private ToolbarPopupMenu moreActionsMenu;
    /**
     * Action bar display options captured in resume() and put back in pause(). The value is zero
     * until the first resume.
     */
    private int savedDisplayOptions;

    public BrowserContainer(MasterActivity activity, ToolbarController toolbarController, ProgressTracker progressTracker) {
        // createEmptyView runs before any field of this class is set, so an override must not
        // depend on this container's state.
        EmptyViewFactory emptyViewFactory = createEmptyView(LayoutInflater.from(activity));

        this.activity = activity;
        this.toolbarController = toolbarController;
        this.progressTracker = progressTracker;
        rootView = LayoutInflater.from(activity).inflate(R.layout.browser_vc, null, false);

        // TabManager receives a UrlEditFactory that builds each URL field through createUrlEdit
        // and wires this class's text, key and focus listeners onto it.
        tabManager = new TabManager(toolbarController, this.activity, rootView, new UrlEditFactory(),
                emptyViewFactory, new TabSwitcherListener(), new BrowserStateListener());
        bookmarkPanel = new BookmarkPanel(this.activity, tabManager);
        downloadSheet = new DownloadSheet(this.activity, tabManager);
        downloadFab = new DownloadFabController(this.activity, rootView, tabManager, downloadSheet);
        fullscreenVideo = new FullscreenVideoHelper(rootView, toolbarController);

        WebViewFactory webViewFactory = new WebViewFactory(this.activity, tabManager, bookmarkPanel,
                fullscreenVideo, progressTracker, isLoadHomePage());
        // The WebView factory needs the controllers built above, so it is set on TabManager only
        // after they exist.
        tabManager.setWebViewFactory(webViewFactory);

        // Both calls look up views inside rootView, so they must come after it is inflated.
        setupHistoryView();
        addEmptyView(emptyViewFactory);

        // Opens the icon database and adds one tab, so the screen starts with a tab already open.
        initBrowser();
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public void start() {
        super.start();
        // Paired with unregistering in stop(). The receiver must be registered exactly once per
        // start, or the unregister call throws.
        registerRefreshReceiver();
    }

    @Override
    public void resume() {
        super.resume();
        // This saves the action bar display options that pause() restores, so the two calls must
        // stay paired.
        setupActionBar();
        activity.setTitle(getTitleRes());
        // The progress tracker is enabled only while the screen is resumed; pause() disables it
        // again.
        progressTracker.enable();
        tabManager.resumeCurrentTab();
        // The bookmark panel is closed on both resume and pause, so returning from a pause never
        // finds it open.
        bookmarkPanel.close();
        downloadFab.showIfAvailable();
    }

    @Override
    public void pause() {
        super.pause();
        restoreActionBar();
        progressTracker.disable();
        tabManager.pauseCurrentTab();
        bookmarkPanel.close();
    }

    /**
     * Stopping wipes the icons; the tabs stay open until the screen is released.
     */
    @Override
    public void stop() {
        super.stop();
        unregisterRefreshReceiver();
        clearIconDatabase();
    }

    /**
     * Runs when the screen is released, as the app exits.
     */
    @Override
    public void release() {
        super.release();
        // The wipe depends on the setting as it reads at release time. The tabs are cleared either
        // way.
        if (AppSettings.isClearDataOnExit()) {
            clearBrowsingData();
        }
        tabManager.clearTabs();
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Back presses are consumed in priority order: fullscreen video, bookmark panel, tab switcher,
     * history panel, find in page, then page history. Only when none of these applies does the
     * default run.
     */
    @Override
    public boolean onBackPressed() {
        if (fullscreenVideo.isShowing()) {
            fullscreenVideo.hideVideo();
            return true;
        }

        if (bookmarkPanel.handleBack()) {
            return true;
        }

        if (tabManager.isVisible()) {
            tabManager.hide();
            return true;
        }

        if (isHistoryVisible()) {
            hideHistoryPanel();
            return true;
        }

        if (tabManager.isSearchVisible()) {
            tabManager.hideSearch();
            return true;
        }

        if (tabManager.canGoBack()) {
            tabManager.goBack();
            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passed on so TabManager can react to the new configuration.
        tabManager.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        setupMenu(menu);
        // Runs after setupMenu so the inflated submenus exist when their icons are tinted.
        MenuTinter.tintSubMenus(activity, menu, R.color.popupIconColorTint);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This container's own handler is tried first. Ids it doesn't know return false and fall
        // through to the base class.
        return onMenuItemSelected(item.getItemId()) ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemSelected(int menuItemId) {
        // Also called by the more-actions popup, which receives this container as its
        // MenuItemHandler.
        switch (menuItemId) {
            case R.id.adBlock:
                openAdBlockSettingsForPage();
                return true;

            case R.id.addRemoveBookmark:
                BookmarkSaver.toggleCurrentTabBookmark(tabManager);
                return true;

            case R.id.addTab:
                // A new tab changes the count drawn on the tabs icon, so the menu is rebuilt. The
                // same holds for incognito tabs below.
                tabManager.addTab();
                invalidateMenu();
                return true;

            case R.id.addIncognitoTab:
                tabManager.addIncognitoTab();
                invalidateMenu();
                return true;

            case R.id.clearData:
                clearDataWithMessage();
                return true;

            case R.id.desktopMode:
                // Only the stored setting is flipped here; nothing is reloaded in this branch.
                AppSettings.toggleUserAgent();
                return true;

            case R.id.forward:
                tabManager.goForward();
                // Actions that change the page or open another panel also close the history panel.
                hideHistoryPanel();
                return true;

            case R.id.home:
                tabManager.loadHomePage();
                hideHistoryPanel();
                return true;

            case R.id.refresh:
                tabManager.reload();
                return true;

            case R.id.search:
                tabManager.showSearch();
                return true;

            case R.id.bookmarks:
                bookmarkPanel.open();
                hideHistoryPanel();
                return true;

            case R.id.tabs:
                tabManager.toggleVisibility();
                hideHistoryPanel();
                return true;

            case R.id.moreActionsMenu:
                // moreActionsMenu is built in setupMenu, which runs when the options menu is
                // created.
                moreActionsMenu.show();
                return true;
        }
        return false;
    }

    /**
     * Called each time UrlEditFactory.create runs, with an inflater bound to the toolbar's
     * context.
     */
    protected abstract UrlEdit createUrlEdit(LayoutInflater inflater);
    protected abstract EmptyViewFactory createEmptyView(LayoutInflater inflater);
    /**
     * Read once, in the constructor, and passed to WebViewFactory.
     */
    protected abstract boolean isLoadHomePage();
    protected abstract int getTitleRes();
    /**
     * Combined with the user's history setting in isHistoryAvailable.
     */
    protected abstract boolean supportsHistory();

    /**
     * A new listener is requested for every URL field built. It is registered third, after the
     * history-dismiss and tab-submit listeners.
     */
    protected abstract UrlKeyListener.UrlSubmitListener createUrlSubmitListener();

    public void loadUrl(String url) {
        tabManager.loadUrl(url);
    }

    public void reloadPage() {
        // The default user agent is applied before the reload, so the reload uses it.
        tabManager.applyDefaultUserAgent();
        tabManager.reload();
    }

    private void setupMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.browser_vc_actions, menu);
        // The tabs item icon is drawn from the current tab count and whether the current tab is
        // incognito.
        Bitmap counterIcon = IconGenerator.createToolbarIcon(
                tabManager.getTabCount(), tabManager.isCurrentTabIncognito()
        );
        menu.findItem(R.id.tabs).setIcon(new BitmapDrawable(activity.getResources(), counterIcon));

        // The popup is built on the first inflation and kept. Each later inflation only calls
        // onDismissed on the kept popup.
        if (moreActionsMenu == null) {
            moreActionsMenu = createMoreActionsMenu();
        } else {
            moreActionsMenu.onDismissed(); // menu was inflated again
        }
    }

    private ToolbarPopupMenu createMoreActionsMenu() {
        // Passing this container makes onMenuItemSelected handle the popup's picks.
        return new MoreActionsMenu(tabManager, bookmarkPanel, toolbarController.getToolbar(), this);
    }

    private void setupHistoryView() {
        historyContainer = rootView.findViewById(R.id.historyViewContainer);
        // A tap on the container itself closes the panel and the keyboard.
        historyContainer.setOnClickListener(new HistoryClickListener());

        // The recycler view is taken as the container's first child; getHistoryAdapter relies on
        // the same position.
        RecyclerView recyclerView = (RecyclerView) historyContainer.getChildAt(0);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerDecoration(
                activity, R.drawable.divider_history_list
        ));
        recyclerView.setAdapter(new HistoryAdapter(activity, new HistoryItemListener()));
    }

    private void addEmptyView(EmptyViewFactory emptyViewFactory) {
        View emptyView = emptyViewFactory.createView();
        // A factory may return null, in which case no empty view is added.
        if (emptyView != null) {
            FrameLayout emptyViewContainer = rootView.findViewById(R.id.emptyViewContainer);
            emptyViewContainer.addView(emptyView);
        }
    }

    private void initBrowser() {
        openIconDatabase();
        tabManager.addTab();
    }

    private void clearBrowsingData() {
        // Creates the CookieSyncManager singleton, which older platform versions expect before
        // CookieManager is used.
        CookieSyncManager.createInstance(activity);

        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(activity);
        webViewDatabase.clearFormData();
        webViewDatabase.clearUsernamePassword();
        webViewDatabase.clearHttpAuthUsernamePassword();

        // removeAllCookies, which takes a callback (null here), exists from Lollipop on. Earlier
        // versions only have removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }

        GeolocationPermissions.getInstance().clearAll();
        WebStorage.getInstance().deleteAllData();
        // Also wipes the app's own database and the tab data that TabManager holds.
        AppDatabase.getInstance().clear();
        tabManager.clearTabsData();
    }

    private void clearDataWithMessage() {
        clearBrowsingData();
        Toast.makeText(activity, R.string.dataClearedMsg, Toast.LENGTH_SHORT).show();
    }

    private void openAdBlockSettingsForPage() {
        AppNavigator.openAdBlockSettings(activity, tabManager.getUrl());
    }

    private void openIconDatabase() {
        WebIconDatabase database = getIconDatabase();
        if (database != null) {
            // Icons are stored under the app-private directory named "icons".
            database.open(activity.getDir("icons", Context.MODE_PRIVATE).getPath());
        }
    }

    private void clearIconDatabase() {
        WebIconDatabase database = getIconDatabase();
        if (database != null) {
            database.removeAllIcons();
        }
    }

    /**
     * Any exception from getInstance is logged and turned into null. Both callers then do nothing.
     */
    @SuppressWarnings({"deprecation", "unused"})
    private WebIconDatabase getIconDatabase() {
        try {
            return WebIconDatabase.getInstance();
        } catch (Exception e) {
            Logger.error(TAG, "Can't get WebIconDatabase instance", e);
            return null;
        }
    }

    private void invalidateMenu() {
        activity.invalidateOptionsMenu();
    }

    private void resetHistoryView() {
        // The adapter is refreshed only while the panel is hidden. The list reloads when typing
        // starts, not on each keystroke while the panel is open.
        if (isHistoryAvailable() && !isHistoryVisible()) {
            getHistoryAdapter().refresh();
        }
    }

    private void filterHistory(CharSequence typedUrl) {
        if (isHistoryAvailable()) {
            // Filtering runs on every text change. The panel itself appears later, through
            // onItemsAvailable.
            getHistoryAdapter().filter(typedUrl);
        }
    }

    private void showHistoryPanel() {
        if (isHistoryAvailable() && !isHistoryVisible()) {
            historyContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideHistoryPanel() {
        if (isHistoryVisible()) {
            historyContainer.setVisibility(View.GONE);
            // Clearing the adapter means the next round of typing starts from the refresh in
            // resetHistoryView.
            getHistoryAdapter().clear();
        }
    }

    private boolean isHistoryVisible() {
        return historyContainer.getVisibility() == View.VISIBLE;
    }

    private boolean isHistoryAvailable() {
        // Both must hold: the subclass supports history, and the user setting enables it.
        return supportsHistory() && AppSettings.isHistoryEnabled();
    }

    private HistoryAdapter getHistoryAdapter() {
        return (HistoryAdapter) ((RecyclerView) historyContainer.getChildAt(0)).getAdapter();
    }

    private void registerRefreshReceiver() {
        // Listens only for RefreshPageCommand.ACTION broadcasts.
        activity.registerReceiver(refreshReceiver, new IntentFilter(RefreshPageCommand.ACTION));
    }

    private void unregisterRefreshReceiver() {
        activity.unregisterReceiver(refreshReceiver);
    }

    private void setupActionBar() {
        // Options are saved before the title is hidden and the custom view enabled, so pause() can
        // restore the exact previous state.
        savedDisplayOptions = activity.getSupportActionBar().getDisplayOptions();
        ActionBar toolbar = activity.getSupportActionBar();
        toolbar.setDisplayShowTitleEnabled(false);
        toolbar.setDisplayShowCustomEnabled(true);
    }

    private void restoreActionBar() {
        activity.getSupportActionBar().setDisplayOptions(savedDisplayOptions);
        // Also removes any custom views and overlay content from the shared toolbar.
        toolbarController.clearCustomViews();
        toolbarController.clearOverlayContent();
    }

    private class UrlEditFactory implements UrlEditFactoryCallback {
        public UrlEdit create(UrlEditKeyCallback keyCallback) {
            LayoutInflater inflater = LayoutInflater.from(toolbarController.getContext());
            UrlEdit urlEdit = createUrlEdit(inflater);
            urlEdit.addTextChangedListener(new UrlTextWatcher());
            urlEdit.setOnKeyListener(createKeyListener(keyCallback));
            urlEdit.setOnFocusChangeListener(new UrlFocusListener());
            return urlEdit;
        }

        private View.OnKeyListener createKeyListener(UrlEditKeyCallback keyCallback) {
            // Listeners are added in this order: close the history panel, tell the tab about the
            // submit, then the subclass's own listener.
            UrlKeyListener urlKeyListener = new UrlKeyListener();
            urlKeyListener.addListener(new HistoryDismissListener());
            urlKeyListener.addListener(new TabSubmitListener(keyCallback));
            urlKeyListener.addListener(createUrlSubmitListener());

            return urlKeyListener;
        }

    }

    private class UrlFocusListener implements View.OnFocusChangeListener {
        public void onFocusChange(View urlFieldView, boolean hasFocus) {
            if (hasFocus) {
                // Focusing the URL field closes the right drawer.
                activity.closeRightDrawer();
            } else {
                EditText urlField = (EditText) urlFieldView;
                // Losing focus moves the cursor back to the start of the text.
                urlField.setSelection(0);
            }
        }
    }

    private class UrlTextWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing to do
        }

        public void onTextChanged(CharSequence typedUrl, int start, int before, int count) {
            // Typing "goo" refreshes the list if the panel is hidden, then filters by "goo".
            // Clearing the field to empty text hides the panel.
            if (typedUrl.length() > 0) {
                resetHistoryView();
                filterHistory(typedUrl);
            } else {
                hideHistoryPanel();
            }
        }

        public void afterTextChanged(Editable s) {
            // Nothing to do
        }
    }

    private class TabSubmitListener implements UrlKeyListener.UrlSubmitListener {

        private UrlEditKeyCallback keyCallback;

        public TabSubmitListener(UrlEditKeyCallback keyCallback) {
            this.keyCallback = keyCallback;
        }

        public void onUrlSubmitted(String url) {
            // The submitted URL is ignored here; the tab's own callback handles the submit.
            keyCallback.onSubmit();
        }

    }

    private class HistoryDismissListener implements UrlKeyListener.UrlSubmitListener {
        @Override
        public void onUrlSubmitted(String url) {
            hideHistoryPanel();
        }
    }

    private class HistoryItemListener implements HistoryListener {

        @Override
        public void onItemsAvailable() {
            showHistoryPanel();
        }

        /**
         * Hands the URL to TabManager, then closes the panel and the keyboard.
         */
        public void onUrlClicked(String url) {
            tabManager.loadUrl(url);
            hideHistoryPanel();
            new KeyboardHelper(activity).hideKeyboard(rootView);
        }

        @Override
        public void onSearchSelected(String query) {
            // A search pick becomes a Google search URL and follows the same path as a clicked
            // URL.
            onUrlClicked(GoogleSearch.buildGoogleSearchUrl(query));
        }

        @Override
        public void onItemsEmpty() {
            hideHistoryPanel();
        }

    }

    private class HistoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            hideHistoryPanel();
            new KeyboardHelper(activity).hideKeyboard(rootView);
        }
    }

    private class TabSwitcherListener implements TabManagerListener {

        @Override
        public void onTabsShown() {
            // Nothing to do
        }

        @Override
        public void onTabsHidden() {
            // Redraws the menu, because the tabs icon shows the tab count and incognito state,
            // which may have changed.
            invalidateMenu();
        }

        @Override
        public void onTabSwitched() {
            invalidateMenu();
        }

    }

    private class BrowserStateListener implements TabEventListener {

        @Override
        public void onTabShown() {
            // The download sheet and the download button refresh both when a tab is shown and when
            // its media changes.
            downloadSheet.refreshList();
            downloadFab.refresh();
        }

        @Override
        public void onMediaChanged() {
            downloadSheet.refreshList();
            downloadFab.onMediaChanged();
        }

    }

    private class RefreshReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Intents without a refresh command are ignored. Otherwise, the value read by
            // RefreshPageCommand.fromIntent is passed to reloadTabsOfHost.
            if (RefreshPageCommand.hasCommand(intent)) {
                tabManager.reloadTabsOfHost(RefreshPageCommand.fromIntent(intent));
            }
        }
    }

}
