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
import valnonix.apps.vd.common.HomePageSettings;
import valnonix.apps.vd.config.ViewLayouts;
import valnonix.apps.vd.device.UserAgents;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.BrowserWebChromeClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks.BrowserWebViewClient;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.WebDownloadListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.WebJsInterface;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.WebLongClickListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.client.WebTouchListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.control.TabController;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.control.UploadHandler;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.helper.AdBlockHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.helper.NavigationHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.helperset.WebViewClientHelperSet;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.BrowserHost;

public class WebViewFactory {

    private MasterActivity activity;
    private BrowserHost host;
    private TabController tabController;
    private UploadHandler uploadHandler;
    private TabManager tabManager;
    private boolean loadHomePage;

    public WebViewFactory(MasterActivity activity, BrowserHost host, TabController tabController, UploadHandler uploadHandler, TabManager tabManager, boolean loadHomePage) {
        this.activity = activity;
        this.host = host;
        this.tabController = tabController;
        this.uploadHandler = uploadHandler;
        this.tabManager = tabManager;
        this.loadHomePage = loadHomePage;
    }

    public WebView createWebView(boolean incognito) {
        String url = loadHomePage ? HomePageSettings.getHomePageUrl() : null;
        return createWebViewForUrl(url, incognito);
    }

    public WebView createWebViewForUrl(String url, boolean incognito) {
        AdBlockHelper adBlockHelper = new AdBlockHelper(activity);
        NavigationHelper navigationHelper = new NavigationHelper(activity);

        WebViewClientHelperSet helperSet = createHelperSet(navigationHelper, adBlockHelper);

        WebView webView = new WebView(activity);
        webView.setLayoutParams(ViewLayouts.layoutParams);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        applyUserAgent(webView);
        applyViewportSettings(webView);
        applyCacheSettings(webView, incognito);
        applyFormDataSettings(webView, incognito);
        applyGeolocationSettings(webView, incognito);

        webView.setWebViewClient(createWebViewClient(helperSet));
        webView.setWebChromeClient(createWebChromeClient(helperSet));

        webView.addJavascriptInterface(createJsInterface(webView, navigationHelper, adBlockHelper), "AppJsInterface");

        webView.setDownloadListener(createDownloadListener());

        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new WebTouchListener(activity, activity));
        webView.setOnLongClickListener(new WebLongClickListener(activity, host));

        if (url != null) {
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
        webView.setInitialScale(0);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
    }

    // Incognito views keep no DOM storage and bypass the cache
    private void applyCacheSettings(WebView webView, boolean incognito) {
        webView.getSettings().setDomStorageEnabled(!incognito);
        webView.getSettings().setAppCacheEnabled(!incognito);
        webView.getSettings().setCacheMode(incognito ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCachePath(MyApplication.getInstance().getCacheDir().getAbsolutePath());
    }

    private void applyFormDataSettings(WebView webView, boolean incognito) {
        webView.getSettings().setSaveFormData(!incognito);
    }

    private void applyGeolocationSettings(WebView webView, boolean incognito) {
        webView.getSettings().setGeolocationEnabled(!incognito);
    }

    private WebViewClientHelperSet createHelperSet(NavigationHelper navigationHelper, AdBlockHelper adBlockHelper) {
        WebViewClientHelperSet helperSet = new WebViewClientHelperSet();
        helperSet.addHelper(navigationHelper);
        helperSet.addHelper(adBlockHelper);
        return helperSet;
    }

    private WebViewClient createWebViewClient(WebViewClientHelperSet helperSet) {
        return new BrowserWebViewClient(activity, host, tabController, helperSet);
    }

    private WebChromeClient createWebChromeClient(WebViewClientHelperSet helperSet) {
        return new BrowserWebChromeClient(activity, host, tabController, helperSet, uploadHandler, tabManager);
    }

    private WebJsInterface createJsInterface(
            WebView webView, NavigationHelper navigationHelper, AdBlockHelper adBlockHelper) {

        return new WebJsInterface(activity, webView, host, navigationHelper, adBlockHelper);
    }

    private DownloadListener createDownloadListener() {
        return new WebDownloadListener(activity);
    }
}
