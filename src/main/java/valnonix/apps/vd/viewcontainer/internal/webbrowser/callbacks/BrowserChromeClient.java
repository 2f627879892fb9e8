package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import valnonix.apps.libcommon.activity.launcher.ActivityLauncher.ResultCallback;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.intent.IntentHelper;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.BookmarkPanel;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.clients.FullscreenVideoHelper;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.DialogFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers.CompositeWebViewListener;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;
import valnonix.apps.vd.progress.ProgressTracker;

/**
 * Chrome client for a browser tab. It forwards progress, title and icon to the tab manager, and
 * applies the popup, geolocation and file-chooser policies.
 */
public class BrowserChromeClient extends WebChromeClient {

    private static final String tag = "BrowserChromeClient";
    private MasterActivity activity;
    private TabManager tabManager;
    private AdBlockFilterManager ruleStore;
    private BookmarkPanel bookmarkPanel;
    private ProgressTracker progressTracker;
    private CompositeWebViewListener progressListener;
    private FullscreenVideoHelper customViewHandler;

    public BrowserChromeClient(MasterActivity activity,
                               TabManager tabManager,
                               BookmarkPanel bookmarkPanel,
                               CompositeWebViewListener progressListener,
                               FullscreenVideoHelper customViewHandler,
                               ProgressTracker progressTracker) {
        this.activity = activity;
        this.tabManager = tabManager;
        this.bookmarkPanel = bookmarkPanel;
        this.progressListener = progressListener;
        this.customViewHandler = customViewHandler;
        this.progressTracker = progressTracker;
        ruleStore = new AdBlockFilterManager();
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        // The tracker is updated before the listener, so the listener already sees the new
        // progress.
        progressTracker.setProgress(progress);
        progressListener.onProgressChanged(view, progress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        tabManager.updateTitle(view, title);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        tabManager.updateThumbnail(view, icon);
        // Icons are stored under the WebView's current URL, which may differ from the page that
        // sent the icon if navigation has moved on.
        bookmarkPanel.onIconReceived(view.getUrl(), icon);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        customViewHandler.showVideo(view, callback);
    }

    @Override
    public void onHideCustomView() {
        customViewHandler.hideVideo();
    }

    /**
     * Returning true promises that resultMsg will be sent with a WebView set on it. Returning
     * false tells the WebView no window was created.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Ad-block popup rules are checked first and override the user's popup setting.
        if (ruleStore.isPopupBlocked(view.getUrl(), progressListener.getCurrentPageUrl())) {
            return false;
        }
        switch (AppSettings.getPopupHandling()){
            case OPEN_IN_NEW_TAB:
                openPopupInNewTab(resultMsg);
                return true;
            case ASK:
                // Returns true before the user answers. The dialog buttons must later complete
                // resultMsg.
                askPopupPermission(view.getUrl(), resultMsg);
                return true;
            case BLOCK_AND_SHOW_MSG:
                showPopupBlockedToast();
                return false;
            case BLOCK:
                return false;
            default:
            	return false;
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Any value not listed leaves the callback uninvoked, so the page gets no answer.
        switch (AppSettings.getGeolocationHandling()) {
            case ALLOW:
                // The last argument asks the WebView to remember the decision for this origin.
                callback.invoke(origin, true, true);
                break;
            case DENY:
                callback.invoke(origin, false, true);
                break;
            case ASK:
                DialogFactory.createGeolocationDialog(activity, origin, callback).show();
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Whatever the chooser returns, including a cancel, is passed on. The WebView requires
        // exactly one onReceiveValue call per request.
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent data) {
                filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            }
        };
        // Returning true takes ownership of filePathCallback until the result arrives.
        IntentHelper.openFileChooser(activity, activity, fileChooserParams, callback);
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage jsConsole) {
    	if (jsConsole.sourceId() != null && jsConsole.sourceId().isEmpty()) {
    		Logger.logConsoleMessage(tag, jsConsole);
    	}
        // Returning true marks every console message as handled, so the WebView does not log them
        // itself.
        return true;
    }

    /**
     * The new tab must be current before the transport is filled in, because getCurrentTab()
     * supplies the WebView given to the popup. Its WebView loads nothing itself: the popup's page
     * comes through the transport, and a WebView that has navigated is refused.
     */
    private void openPopupInNewTab(Message resultMsg) {
        if (tabManager.isCurrentTabIncognito()) {
            tabManager.addIncognitoTabWithUrl("");
        }
        else {
            tabManager.addTabWithUrl("");
        }
        WebView.WebViewTransport transportData = (WebView.WebViewTransport) resultMsg.obj;
        // resultMsg.obj is a WebViewTransport for onCreateWindow messages. The popup's content
        // loads into the WebView set here once the message is sent.
        transportData.setWebView(tabManager.getCurrentTab().getWebView());
        resultMsg.sendToTarget();
        Toast.makeText(activity, R.string.browserViewContainerPopUpWindowOpened, Toast.LENGTH_SHORT).show();
    }

    private void askPopupPermission(final String url, final Message resultMsg) {
        DialogInterface.OnClickListener onPositiveClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openPopupInNewTab(resultMsg);
            }
        };
        DialogInterface.OnClickListener onNegativeClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sent without setting a WebView, which completes the request with no window
                // opened.
                resultMsg.sendToTarget();
            }
        };

        Dialogs.createTwoButtonDialog(
                activity,
                -1,
                activity.getString(R.string.browserViewContainerPopUpWindowDialogTitle),
                activity.getString(R.string.browserViewContainerPopUpWindowDialogSummary, UrlUtil.stripScheme(url)),
                activity.getString(R.string.browserViewContainerPopUpWindowDialogPositiveButton),
                activity.getString(R.string.browserViewContainerPopUpWindowDialogNegativeButton),
                onPositiveClickListener,
                onNegativeClickListener
                ).show();
    }
    
    /**
     * Shown only for the BLOCK_AND_SHOW_MSG setting; plain BLOCK stays silent.
     */
    private void showPopupBlockedToast() {
        Toast.makeText(activity, R.string.browserViewContainerPopUpWindowBlocked, Toast.LENGTH_SHORT).show();
    }
}
