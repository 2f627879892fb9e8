/*
 * Wraps one browser tab and owns its WebView, the URL field shown in the toolbar, a find-in-page
 * overlay and a portrait or landscape item for the tab switcher. resume and pause check the
 * resumed flag, so repeated calls do nothing except put the URL field back in the toolbar. The
 * selected state decides whether tab events reach the outer listener. Media URLs arrive through
 * addRecommendedMedia and addRegularMedia. M3U8 URLs are resolved asynchronously by the
 * PlaylistLoader and come back through the PlaylistListener callbacks, while other URLs go
 * straight into the DownloadQueue, which is emptied at each page start. Incognito tabs write no
 * history and have their WebView data cleared on pause and destroy.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.host;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import valnonix.apps.libcommon.device.ScreenUtils;
import valnonix.apps.libcommon.screen.ChangeTracker;
import valnonix.apps.libcommon.keyboard.KeyboardHelper;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.config.ViewLayouts;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.history.HistoryEntry;
import valnonix.apps.vd.m3u8.PlaylistLoader;
import valnonix.apps.vd.m3u8.PlaylistLoader.PlaylistError;
import valnonix.apps.vd.m3u8.PlaylistLoader.PlaylistListener;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.DownloadQueue;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.MediaEntry;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.BitmapComparator;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.factory.WebViewFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEdit;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditFactoryCallback;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.urledit.UrlEditFactoryCallback.UrlEditKeyCallback;

public class WebBrowserView implements PlaylistListener {
    private static final String TAG = "WebBrowserView";
    // Tags passed to the playlist loader to tell recommended from regular media
    private static final Boolean RECOMMENDED_TAG = true;
    /**
     * Boxed so the values can travel as the loader's Object user tag and be matched with equals
     * when the result comes back.
     */
    private static final Boolean REGULAR_TAG = false;

    /**
     * True while this tab is the shown one. Only resume and pause change it, through setSelected.
     * ForwardingTabListener reads it to drop events from background tabs, and TabView reads it to
     * pick colours.
     */
    private boolean selected = false;
    private boolean useScreenshot;
    private boolean incognito;
    /**
     * True once a page has been requested, set by the constructor or by loadUrl. When
     * useScreenshot is on, a tab where it is false shows the empty placeholder instead of a
     * captured screenshot.
     */
    private boolean urlLoaded;
    private boolean mediaSeen;
    /**
     * Makes resume and pause idempotent: each does its one-time work only when this flag is in the
     * opposite state.
     */
    private boolean resumed = false;
    private Activity activity;
    private ToolbarController toolbarController;
    private TabView tabView;
    private View searchOverlay;
    private UrlEdit urlEdit;
    private WebView webView;
    private ScreenshotHelper screenshotHelper;
    private Bitmap thumbnail;
    /**
     * Checked in getTabView, so the tab view is rebuilt when the tracker reports a layout change.
     */
    private ChangeTracker layoutTracker;
    private TabEventListener tabListener;
    private OnClickListener closeTabListener;
    private OnClickListener tabClickListener;
    private DownloadQueue mediaQueue;
    private PlaylistLoader mediaResolver = new PlaylistLoader();

    /**
     * Order matters: urlEdit and searchOverlay must exist before the WebView, whose find listener
     * reads views from the overlay.
     */
    public WebBrowserView(String url, boolean incognito, Activity activity, ToolbarController toolbarController,
            WebViewFactory webViewFactory, UrlEditFactoryCallback urlEditFactory,
            ScreenshotHelper screenshotHelper, boolean useScreenshot, TabEventListener tabEventListener, OnClickListener tabClickListener,
            OnClickListener closeTabListener) {

        this.incognito = incognito;
        this.activity = activity;
        this.toolbarController = toolbarController;
        this.urlEdit = urlEditFactory.create(new UrlEditListener());
        this.searchOverlay = createOverlay(LayoutInflater.from(activity));
        this.webView = createBrowserWebView(webViewFactory, url, incognito, searchOverlay);
        this.screenshotHelper = screenshotHelper;
        this.useScreenshot = useScreenshot;
        this.layoutTracker = new ChangeTracker();
        // Example: a null url with a factory that does not load a home page leaves this false, so
        // with useScreenshot the tab shows the placeholder until loadUrl runs.
        this.urlLoaded = webViewFactory.isLoadHomePage() || url != null;
        // The media queue below receives the wrapped listener too, so its media-change events are
        // also dropped while the tab is not selected.
        this.tabListener = new ForwardingTabListener(tabEventListener);
        this.mediaSeen = false;
        this.mediaQueue = new DownloadQueue(tabListener);
        this.tabClickListener = tabClickListener;
        this.closeTabListener = closeTabListener;

        // Runs last because the TabView constructor reads incognito, selected (through
        // updateColors) and both click listeners, all set by this point.
        createTabView();
    }

    public WebView getWebView() {
        return webView;
    }

    public void resume() {
        // The container clears the toolbar when it is shown, so the field goes back even when
        // the tab was resumed before.
        showUrlEdit();
        if (resumed) {
            return;
        }

        webView.onResume();
        // setSelected must come before notifyTabShown, because ForwardingTabListener drops
        // onTabShown while selected is false.
        setSelected(true);
        notifyTabShown();
        focusWebView();

        resumed = true;
    }

    public void pause() {
        if (!resumed) {
            return;
        }

        // Undoes resume: stops the WebView, unselects the tab, takes the URL field and the search
        // overlay off the toolbar, and wipes incognito data each time the tab goes to the
        // background.
        webView.onPause();
        setSelected(false);
        hideUrlEdit();
        hideSearch();
        clearIfIncognito();

        resumed = false;
    }

    public void destroy() {
        // Clearing comes first because clearData calls into the WebView, which cannot be used
        // after destroy. There is no resumed check, so this works on a paused or a resumed tab.
        clearIfIncognito();
        webView.destroy();
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
        // Switches the tab thumbnail from the placeholder to a captured screenshot on its next
        // load.
        urlLoaded = true;
    }

    public boolean canGoBack() {
        return webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    public void goForward() {
        webView.goForward();
    }

    public void reload() {
        webView.reload();
    }

    public void reloadIfHostMatches(String host) {
        // Exact string equality on the host that UrlUtil.getHost extracts from the WebView's
        // current URL.
        if (UrlUtil.getHost(webView.getUrl()).equals(host)) {
            reload();
        }
    }

    public String getTitle() {
        String title = webView.getTitle();
        // A null title from the WebView becomes an empty string, so the tab title and other
        // callers need no null check.
        return title == null ? "" : title;
    }

    public String getUrl() {
        String url = webView.getUrl();
        return url == null ? "" : url;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        // BitmapComparator decides whether the new bitmap replaces the stored one. When it says
        // no, the old thumbnail stays.
        if (BitmapComparator.needsReplacement(this.thumbnail, thumbnail)) {
            this.thumbnail = thumbnail;
        }
    }

    public void setUserAgent(String userAgent) {
        webView.getSettings().setUserAgentString(userAgent);
    }

    public void clearData() {
        // true also clears the disk cache. Form data, back/forward history, find highlights and
        // remembered SSL decisions are cleared as well.
        webView.clearCache(true);
        webView.clearFormData();
        webView.clearHistory();
        webView.clearMatches();
        webView.clearSslPreferences();
    }

    public void clearIfIncognito() {
        if (incognito) {
            clearData();
        }
    }

    public boolean isSearchVisible() {
        // Search counts as visible only when the toolbar overlay currently holds this tab's own
        // overlay view.
        return toolbarController.isInOverlay(searchOverlay);
    }

    public void showSearch() {
        // The content must be set before the overlay is shown. Focus then goes to the search
        // field, and the keyboard opens after a delay.
        toolbarController.setOverlayContent(searchOverlay);
        toolbarController.showOverlay();

        EditText searchField = getSearchField();
        searchField.requestFocus();
        new KeyboardHelper(activity).showKeyboardDelayed(searchField);
    }

    public void hideSearch() {
        // Also called by pause and by the overlay's cancel button. It hides the keyboard, resets
        // the match counter, removes the page highlights, and only then takes the overlay off the
        // toolbar.
        new KeyboardHelper(activity).hideKeyboard(getSearchField());
        clearSearchMatches();
        webView.clearMatches();
        toolbarController.hideOverlay();
        toolbarController.clearOverlayContent();
    }

    public boolean isIncognito() {
        return incognito;
    }

    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    public boolean isTabView(View v) {
        return tabView.isTabView(v);
    }

    public boolean isCloseTabView(View v) {
        return tabView.isCloseTabView(v);
    }

    public boolean isCurrentWebView(WebView webView) {
        return this.webView == webView;
    }

    public View getTabView() {
        // Rebuilds the tab view when the layout changed, so the returned view matches the current
        // orientation. A rebuilt view loads its screenshot and title lazily in getView.
        ensureTabView();
        return tabView.getView();
    }

    public void refreshTabView() {
        // Forces a new screenshot and title, unlike getView, which loads each only while it is
        // empty.
        tabView.refresh();
    }

    /**
     * A page start means a new page: the URL bar is updated without callbacks and media of the
     * old page dropped.
     */
    public void onPageStarted(String originalUrl, Bitmap thumbnail) {
        urlEdit.setUrlSilent(originalUrl);
        clearMedia();
        // Assigned directly, bypassing setThumbnail's comparison, so the new page's bitmap always
        // replaces the old one, even when it is null.
        this.thumbnail = thumbnail;
    }

    public void setHistoryTitle(String title) {
        if (!incognito) {
            // The page is recorded under the original URL it was loaded under; incognito tabs
            // leave no history.
            AppDatabase.getHistory().updateTitle(webView.getOriginalUrl(), title);
        }
    }

    public void addToHistory(final String url) {
        if (!AppSettings.isHistoryEnabled() || incognito) {
            return;
        }

        // Local file URLs are never added to the history.
        if (UrlUtil.isFile(url)) {
            return;
        }

        // The url argument is used only for the file check. The entry is built from the WebView's
        // original URL, so a redirected page is stored under the address first requested.
        final String pageUrl = webView.getOriginalUrl();
        AppDatabase.getHistory().addPage(new HistoryEntry(pageUrl));
    }

    public void addRecommendedMedia(String url) {
        // M3U8 URLs are resolved asynchronously as playlists; the flag routes the result to the
        // right list in onMasterPlaylist.
        if (UrlFileUtils.isM3u8File(url)) {
            mediaResolver.loadAsync(url, this, RECOMMENDED_TAG);
        } else {
            mediaQueue.addRecommended(url);
        }
    }

    private void addRecommendedPlaylist(String url, MasterPlaylist media) {
        mediaQueue.addRecommendedPlaylist(url, media);
    }

    public void addRegularMedia(String url) {
        if (UrlFileUtils.isM3u8File(url)) {
            // Same split as addRecommendedMedia, but with the regular tag, so a resolved master
            // playlist goes to the regular list.
            mediaResolver.loadAsync(url, this, REGULAR_TAG);
        } else {
            mediaQueue.addRegular(url);
        }
    }

    private void addPlaylist(String url, MasterPlaylist media) {
        mediaQueue.addPlaylist(url, media);
    }

    public List<MediaEntry> getMedia() {
        return mediaQueue.getEntries();
    }

    public boolean hasMedia() {
        return mediaQueue.hasEntries();
    }

    public int getMediaCount() {
        return mediaQueue.count();
    }

    public void clearMedia() {
        // Also called at every page start, which drops media found on the previous page.
        mediaQueue.clear();
    }

    public void setMediaSeen(boolean seen) {
        this.mediaSeen = seen;
    }

    public boolean isMediaSeen() {
        return mediaSeen;
    }

    private void notifyTabShown() {
        tabListener.onTabShown();
    }

    private void createTabView() {
        // Picks the layout for the orientation at call time. The new view starts empty and loads
        // its screenshot and title on the next getView.
        if (ScreenUtils.isPortrait()) {
            tabView = new PortraitTabView(LayoutInflater.from(activity), tabClickListener, closeTabListener);
        } else {
            tabView = new LandscapeTabView(LayoutInflater.from(activity), tabClickListener, closeTabListener);
        }
    }

    private void ensureTabView() {
        if (layoutTracker.hasChanged()) {
            createTabView();
        }
    }

    private void setSelected(boolean selected) {
        this.selected = selected;
        // Recolours the tab right away, because updateColors reads the field just set.
        tabView.updateColors();
    }

    private View createOverlay(LayoutInflater inflater) {
        // Inflated without a parent and attached later by the toolbar controller in showSearch.
        View overlay = inflater.inflate(R.layout.browser_vc_search_toolbar_overlay, null);
        ((EditText) overlay.findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change starts a new asynchronous find over the page. The results
                // arrive in the FindListener set in createBrowserWebView, which updates the match
                // counter.
                webView.findAllAsync(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        overlay.findViewById(R.id.cancelButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });

        overlay.findViewById(R.id.prevButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // false steps backwards and true forwards through the matches of the current find.
                webView.findNext(false);
            }
        });

        overlay.findViewById(R.id.nextButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.findNext(true);
            }
        });

        return overlay;
    }

    private void clearSearchMatches() {
        searchOverlay.findViewById(R.id.matchNumberContainer).setVisibility(View.GONE);
        ((TextView) searchOverlay.findViewById(R.id.currentMatch)).setText("");
        ((TextView) searchOverlay.findViewById(R.id.numberOfMatches)).setText("");
    }

    private EditText getSearchField() {
        return (EditText) searchOverlay.findViewById(R.id.search);
    }

    private WebView createBrowserWebView(WebViewFactory webViewFactory, String url, boolean incognito, View searchOverlay) {
        WebView webView;
        // A non-null url gets a WebView created for that URL. Otherwise a plain one is created,
        // and the factory's isLoadHomePage also feeds urlLoaded in the constructor.
        if (url != null) {
            webView = webViewFactory.createWebViewForUrl(url, incognito);
        } else {
            webView = webViewFactory.createWebView(incognito);
        }

        webView.setFindListener(createFindListener(searchOverlay));
        return webView;
    }

    private WebView.FindListener createFindListener(View searchOverlay) {
        // The counter views are looked up once and captured, so the overlay is not searched on
        // every result.
        final View matchNumberContainer = searchOverlay.findViewById(R.id.matchNumberContainer);
        final TextView currentMatch = searchOverlay.findViewById(R.id.currentMatch);
        final TextView numberOfMatches = searchOverlay.findViewById(R.id.numberOfMatches);
        return new WebView.FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatchesResult, boolean isDoneCounting) {
                matchNumberContainer.setVisibility(numberOfMatchesResult > 0 ? View.VISIBLE : View.GONE);
                // activeMatchOrdinal is zero-based, so it is shown plus one: the first of 5
                // matches reads 1 and 5. With 0 matches the whole counter is hidden.
                currentMatch.setText(Integer.toString(activeMatchOrdinal + 1));
                numberOfMatches.setText(Integer.toString(numberOfMatchesResult));
            }
        };
    }

    private void focusWebView() {
        // Moves focus off the URL field so the page receives input. Also used after a URL submit.
        urlEdit.clearFocus();
        webView.requestFocus();
    }

    private void showUrlEdit() {
        // Full width and wrap height inside the toolbar. replaceCustomView swaps out the toolbar's
        // current custom view, which is why resume can call this every time.
        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
        toolbarController.replaceCustomView(urlEdit, layoutParams);
    }

    private void hideUrlEdit() {
        toolbarController.removeCustomView(urlEdit);
    }

    @Override
    public void onMasterPlaylist(String url, MasterPlaylist media, Object userTag) {
        // Any tag other than the recommended one, including the regular tag, adds the playlist to
        // the regular list.
        if (userTag.equals(RECOMMENDED_TAG)) {
            addRecommendedPlaylist(url, media);
        } else {
            addPlaylist(url, media);
        }
    }

    @Override
    public void onMediaPlaylist(String url, MediaPlaylist mediaPlaylist, Object userTag) {
        // Media playlists are logged and dropped; only master playlists become entries.
        Logger.debug(TAG, "Ignoring media M3U8 file");
    }

    @Override
    public void onError(String errorUrl, PlaylistError error, Object userTag) {
        // Resolve failures are only logged, and nothing is added to the media queue for that URL.
        Logger.error(TAG, "M3U8 resolve error: " + error + ", url: " + errorUrl);
    }

    /**
     * Background tabs have selected false, so their show and media-change events never reach the
     * delegate.
     */
    private class ForwardingTabListener implements TabEventListener {
        private TabEventListener delegate;

        public ForwardingTabListener(TabEventListener tabEventListener) {
            this.delegate = tabEventListener;
        }

        @Override
        public void onTabShown() {
            if (selected) {
                delegate.onTabShown();
            }
        }

        @Override
        public void onMediaChanged() {
            if (selected) {
                delegate.onMediaChanged();
            }
        }
    }

    private class UrlEditListener implements UrlEditKeyCallback {
        @Override
        public void onSubmit() {
            // Submitting the URL field hands focus back to the page.
            focusWebView();
        }
    }

    /**
     * Tab-switcher item for this tab. Subclasses supply the layout, the view that acts as the tab
     * click target, and the extra views that take the tint.
     */
    private abstract class TabView {
        protected View itemView;
        protected TextView titleText;
        protected ImageView screenShot;
        protected View screenShotContainer;
        protected FrameLayout emptyScreenShotView;
        protected View closeTab;
        protected ImageView tabTypeIcon;

        public TabView(LayoutInflater inflater, int viewResourceId, OnClickListener tabClickListener, OnClickListener closeTabListener) {
            // Built fully here, with click listeners, the incognito or normal type icon and
            // colours. Screenshot and title are left to getView.
            itemView = inflater.inflate(viewResourceId, null);
            itemView.setLayoutParams(ViewLayouts.TAB_LAYOUT_PARAMS);
            titleText = itemView.findViewById(R.id.title);
            screenShotContainer = itemView.findViewById(R.id.screenShotContainer);
            screenShot = screenShotContainer.findViewById(R.id.screenShot);
            emptyScreenShotView = screenShotContainer.findViewById(R.id.emptyScreenShotView);
            closeTab = itemView.findViewById(R.id.closeTab);
            closeTab.setOnClickListener(closeTabListener);
            tabTypeIcon = itemView.findViewById(R.id.tabTypeIcon);
            int imageResourceId = incognito ? R.drawable.ic_browser_tab_type_incognito : R.drawable.ic_browser_tab_type_normal;
            tabTypeIcon.setImageResource(imageResourceId);
            getContentView().setOnClickListener(tabClickListener);
            updateColors();
        }

        public View getView() {
            // Screenshot and title are loaded lazily, only while still empty, so repeated getView
            // calls do not recapture them.
            if (screenShot.getDrawable() == null) {
                loadScreenshot();
            }

            if (titleText.getText().length() == 0) {
                updateTitle();
            }

            return itemView;
        }

        public void refresh() {
            loadScreenshot();
            updateTitle();
        }

        protected abstract View getContentView();

        public void updateColors() {
            // One colour, chosen from selected, goes to the subclass views, the title, the type
            // icon and the screenshot frame background.
            int color = ContextCompat.getColor(itemView.getContext(), selected ? R.color.tabTitleSelectedColor : R.color.tabTitleUnselectedColor);
            applyTint(color);
            titleText.setTextColor(color);
            ImageViewCompat.setImageTintList(tabTypeIcon, ColorStateList.valueOf(color));
            screenShotContainer.setBackgroundColor(color);
        }

        protected abstract void applyTint(int color);

        public boolean isTabView(View view) {
            // Identity comparison. Landscape tabs use the screenshot container as the content
            // view, portrait tabs the whole item.
            return getContentView() == view;
        }

        public boolean isCloseTabView(View view) {
            return closeTab == view;
        }

        private void updateTitle() {
            titleText.setText(getTitle());
        }

        private void loadScreenshot() {
            // Posted to the screenshot view's message queue, so the choice between placeholder and
            // capture uses the state at the moment the message runs.
            screenShot.post(new Runnable() {
                @Override
                public void run() {
                    // Example: with useScreenshot true and no URL loaded, the placeholder shows.
                    // With useScreenshot false, a capture is always taken, even for an empty tab.
                    if (useScreenshot && !isUrlLoaded()) {
                        showEmptyScreenshot();
                        showEmptyView();
                    } else {
                        showScreenshotView();
                        showScreenshot();
                    }
                }
            });
        }

        private void showScreenshot() {
            Bitmap bitmap = screenshotHelper.captureScreenshot(webView);
            // A null capture leaves the previous image in place.
            if (bitmap != null) {
                screenShot.setImageBitmap(bitmap);
            }
        }

        private void showEmptyView() {
            // The placeholder view is added at most once, and later calls reuse it.
            if (emptyScreenShotView.getChildCount() == 0) {
                View emptyView = screenshotHelper.createThumbnailView();
                if (emptyView != null) {
                    emptyScreenShotView.addView(emptyView);
                }
            }
        }

        private void showScreenshotView() {
            screenShot.setVisibility(View.VISIBLE);
            emptyScreenShotView.setVisibility(View.GONE);
        }

        private void showEmptyScreenshot() {
            screenShot.setVisibility(View.GONE);
            emptyScreenShotView.setVisibility(View.VISIBLE);
        }

    }

    private class LandscapeTabView extends TabView {
        public LandscapeTabView(LayoutInflater inflater, OnClickListener tabClickListener, OnClickListener closeTabListener) {
            super(inflater, R.layout.browser_vc_tab_landscape, tabClickListener, closeTabListener);
        }

        @Override
        protected void applyTint(final int color) {
            // The landscape close control has a text and an icon, and each is tinted separately.
            TextView closeTabText = closeTab.findViewById(R.id.closeTabText);
            closeTabText.setTextColor(color);

            ImageView closeTabIcon = closeTab.findViewById(R.id.closeTabIcon);
            ImageViewCompat.setImageTintList(closeTabIcon, ColorStateList.valueOf(color));
        }

        @Override
        protected View getContentView() {
            return screenShotContainer;
        }

    }

    private class PortraitTabView extends TabView {
        public PortraitTabView(LayoutInflater inflater, OnClickListener tabClickListener, OnClickListener closeTabListener) {
            super(inflater, R.layout.browser_vc_tab_portrait, tabClickListener, closeTabListener);
        }

        @Override
        protected void applyTint(int color) {
            itemView.findViewById(R.id.tabDivider).setBackgroundColor(color);
            // The portrait close control is itself an ImageView, hence the cast. The divider takes
            // the colour as its background.
            ImageViewCompat.setImageTintList((ImageView) closeTab, ColorStateList.valueOf(color));
        }

        @Override
        protected View getContentView() {
            // In portrait the whole item is the tab click target.
            return itemView;
        }
    }

}
