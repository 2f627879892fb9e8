package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.R;
import valnonix.apps.vd.ads.InterstitialManager;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.adblock.AdBlockDialogs;
import valnonix.apps.vd.adblock.AdBlockSubscription;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.helper.YoutubeUrlChecker;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.BookmarkPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.DialogFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers.CompositeWebViewListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.state.InjectScript;

/**
 * WebView client for a tab. It blocks requests through two rule sets, reports media URLs, and
 * intercepts some navigations.
 */
public class BrowserWebViewClient extends WebViewClient {

    /**
     * An empty body with a text type. Returning it stops the request from reaching the network.
     */
    private static final WebResourceResponse blockedResponse = new WebResourceResponse("text/plain", "utf-8", null);
    /**
     * Null tells the WebView to load the resource normally.
     */
    private static final WebResourceResponse LOAD_NORMALLY = null;
    private static final String tag = "BrowserWebViewClient";
    private CompositeWebViewListener pageState;
    private MinerBlockManager filterMatcher;
    private AdBlockFilterManager ruleStore;
    private TabManager tabManager;
    private BookmarkPanel bookmarkPanel;
    private Activity activity;

    public BrowserWebViewClient(Activity activity,
                                TabManager tabManager,
                                BookmarkPanel bookmarkPanel,
                                CompositeWebViewListener pageState) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.bookmarkPanel = bookmarkPanel;
        this.pageState = pageState;
        ruleStore = new AdBlockFilterManager();
        filterMatcher = new MinerBlockManager();
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        // Reloads keep the address unchanged, so only real navigations update the tab's URL.
        if (!isReload) {
            tabManager.updateUrl(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        tabManager.onPageStarted(view, url, favicon);
        bookmarkPanel.onUrlChanged(url);
        pageState.onPageStarted(url);
        InterstitialManager.onPageLoadStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        pageState.onPageFinished(view);
        // Before API 19 the script is injected by loading a javascript: URL after each page
        // finishes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.loadUrl(InjectScript.getInjectUrl());
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        DialogFactory.createHttpAuthDialog(activity, host, realm, handler).show();
    }

    /**
     * Used on older API levels. No gesture information exists there, so media is always reported
     * as "other".
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Called on the WebView's network thread for every resource, blocked or not.
        pageState.onResourceRequest(view);
        if (!shouldBlockUrl(url)) {
            reportMediaUrl(view, url, false);
            return LOAD_NORMALLY;
        }
        return blockedResponse;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        pageState.onResourceRequest(view);
        // Blocked requests are never reported as media.
        if (!shouldBlockRequest(request)) {
            // Requests tied to a user gesture are reported as recommended media.
            reportMediaUrl(view, request.getUrl().toString(), request.hasGesture());
            return LOAD_NORMALLY;
        }
        return blockedResponse;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleUrlOverride(view, url);
    }

    /**
     * Both overloads share handleUrlOverride, so behaviour does not depend on API level.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleUrlOverride(view, request.getUrl().toString());
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean shouldBlockRequest(WebResourceRequest request) {
        String pageUrl = pageState.getCurrentPageUrl();
        // The first rule set is checked first. The second runs only when the first does not block.
        return ruleStore.shouldBlockRequest(request, pageUrl) || filterMatcher.shouldBlockRequest(request, pageUrl);
    }

    private boolean shouldBlockUrl(String url) {
        String pageUrl = pageState.getCurrentPageUrl();
        return ruleStore.shouldBlockUrl(url, pageUrl) || filterMatcher.shouldBlockUrl(url, pageUrl);
    }

    /**
     * Returning true cancels the navigation and shows a dialog instead. Returning false lets the
     * WebView load the URL.
     */
    private boolean handleUrlOverride(WebView view, String url){
        if (YoutubeUrlChecker.isYoutubeUrl(url)) {
            YoutubeUrlChecker.showYoutubeNotSupportedDialog(view.getContext());
            return true;
        }
        else if(AdBlockSubscription.isSubscribeUrl(url)){
            showSubscriptionDialog(url);
            return true;
        }
        return false;
    }

    private void showSubscriptionDialog(String url){
        AdBlockSubscription.Subscription subscription = AdBlockSubscription.parse(url);
        // Invalid or unsupported subscription links show a failure toast instead of the dialog.
        if(subscription.isValid() && !subscription.hasSingleRequirement()) {
            AdBlockDialogs.createSubscribeDialog(activity, subscription.getTitle(), subscription.getLocation(),
                    subscription.getRequiresTitle(), subscription.getRequiresLocation()).show();
        } else {
            Toast.makeText(activity, R.string.browserViewContainerAdBlockSubscriptionFailed, Toast.LENGTH_LONG).show();
        }
    }

    private void reportMediaUrl(final WebView webView, final String url, final boolean recommended) {
        // only urls accepted by both file type checks are reported to the tab listener
        if (UrlFileUtils.isVideoOrAudioFile(url) && !UrlFileUtils.isSegmentFile(url)) {
            Logger.debug(tag, "Intercepted media type: " + (recommended ? "recommended" : "other")
                    + ", url: " + url);
            // Listener calls must run on the UI thread because this runs on the network thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recommended){
                        tabManager.onRecommendedMediaFound(webView, url);
                    } else {
                        tabManager.onOtherMediaFound(webView, url);
                    }
                }
            });
        }
    }
}
