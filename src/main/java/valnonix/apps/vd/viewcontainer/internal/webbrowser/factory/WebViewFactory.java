package valnonix.apps.vd.viewcontainer.internal.webbrowser.factory;

import android.os.Build;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.config.ViewLayouts;
import valnonix.apps.vd.device.UserAgents;
import valnonix.apps.vd.progress.ProgressTracker;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserChromeClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserWebViewClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.FileDownloadListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.ScriptBridge;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.WebViewLongClickListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.ScaleAwareTouchListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.BookmarkPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.FullscreenVideoHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.state.AdBlockInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.state.MediaInterceptInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers.CompositeWebViewListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

/**
 * Builds one configured WebView per tab. Each view gets its own ad-block and media-intercept
 * injectors, which are not shared with other tabs.
 */
public class WebViewFactory {

    private MasterActivity activity;
    private TabManager tabManager;
    private BookmarkPanel bookmarkPanel;
    private FullscreenVideoHelper fullscreenVideo;
    private ProgressTracker progressTracker;
    private boolean loadHomePage;

    public WebViewFactory(MasterActivity activity, TabManager tabManager, BookmarkPanel bookmarkPanel, FullscreenVideoHelper fullscreenVideo, ProgressTracker progressTracker, boolean loadHomePage) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.bookmarkPanel = bookmarkPanel;
        this.fullscreenVideo = fullscreenVideo;
        this.progressTracker = progressTracker;
        this.loadHomePage = loadHomePage;
    }

    public WebView createWebView(boolean incognito) {
        // With loadHomePage off the URL is null, so the new view starts blank.
        String url = loadHomePage ? AppSettings.getBrowserStartPage() : null;
        return createWebViewForUrl(url, incognito);
    }

    public WebView createWebViewForUrl(String url, boolean incognito) {
        // The same two instances go both into the helper set used by the clients and into the
        // script bridge, so page callbacks and the JS interface act on one shared state per view.
        AdBlockInjector adBlockHelper = new AdBlockInjector(activity);
        MediaInterceptInjector mediaInterceptor = new MediaInterceptInjector(activity);

        CompositeWebViewListener helperSet = createHelperSet(mediaInterceptor, adBlockHelper);

        WebView webView = new WebView(activity);
        webView.setLayoutParams(ViewLayouts.layoutParams);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setAllowFileAccess(true);
        // setMixedContentMode exists only from API 21. Without the guard, older devices would fail
        // when the method is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // All settings are applied before the clients are attached and before loadUrl, so the
        // first request already uses this user agent and cache mode.
        applyUserAgent(webView);
        applyViewportSettings(webView);
        applyCacheSettings(webView, incognito);
        applyFormDataSettings(webView, incognito);
        applyGeolocationSettings(webView, incognito);

        webView.setWebViewClient(createWebViewClient(helperSet));
        webView.setWebChromeClient(createWebChromeClient(helperSet));

        // Page scripts reach the bridge under this global name. Any script that calls it must use
        // the same name.
        webView.addJavascriptInterface(createJsInterface(webView, mediaInterceptor, adBlockHelper), "AppJsInterface");

        webView.setDownloadListener(createDownloadListener());

        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new ScaleAwareTouchListener(activity, activity));
        webView.setOnLongClickListener(new WebViewLongClickListener(activity, tabManager));

        // An empty URL leaves the WebView blank, for a popup's page to arrive through its transport.
        if (url != null && !url.isEmpty()) {
            webView.loadUrl(url);
        }

        return webView;
    }

    public boolean isLoadHomePage() {
        return loadHomePage;
    }

    private void applyUserAgent(WebView webView) {
        webView.getSettings().setUserAgentString(UserAgents.getUserAgent());
    }

    private void applyViewportSettings(WebView webView) {
        // A scale of 0 leaves the initial zoom to WebView, which, with wide viewport and overview
        // mode, fits the page width to the screen.
        webView.setInitialScale(0);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available, but the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
    }

    // Incognito views keep no DOM storage and bypass the cache
    private void applyCacheSettings(WebView webView, boolean incognito) {
        webView.getSettings().setDomStorageEnabled(!incognito);
        webView.getSettings().setAppCacheEnabled(!incognito);
        webView.getSettings().setCacheMode(incognito ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        // The cache path is set in both modes. In incognito, app cache is disabled, so the path
        // goes unused.
        webView.getSettings().setAppCachePath(MyApplication.getInstance().getCacheDir().getAbsolutePath());
    }

    private void applyFormDataSettings(WebView webView, boolean incognito) {
        webView.getSettings().setSaveFormData(!incognito);
    }

    private void applyGeolocationSettings(WebView webView, boolean incognito) {
        webView.getSettings().setGeolocationEnabled(!incognito);
    }

    /**
     * The media interceptor is registered before the ad blocker. Keep this order if the composite
     * dispatches in insertion order.
     */
    private CompositeWebViewListener createHelperSet(MediaInterceptInjector mediaInterceptor, AdBlockInjector adBlockHelper) {
        CompositeWebViewListener helperSet = new CompositeWebViewListener();
        helperSet.addListener(mediaInterceptor);
        helperSet.addListener(adBlockHelper);
        return helperSet;
    }

    private WebViewClient createWebViewClient(CompositeWebViewListener helperSet) {
        return new BrowserWebViewClient(activity, tabManager, bookmarkPanel, helperSet);
    }

    private WebChromeClient createWebChromeClient(CompositeWebViewListener helperSet) {
        return new BrowserChromeClient(activity, tabManager, bookmarkPanel, helperSet, fullscreenVideo, progressTracker);
    }

    private ScriptBridge createJsInterface(
            WebView webView, MediaInterceptInjector mediaInterceptor, AdBlockInjector adBlockHelper) {

        return new ScriptBridge(activity, webView, tabManager, mediaInterceptor, adBlockHelper);
    }

    private DownloadListener createDownloadListener() {
        return new FileDownloadListener(activity);
    }
}
