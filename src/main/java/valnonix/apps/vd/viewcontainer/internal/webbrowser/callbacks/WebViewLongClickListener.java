package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.uri.MailToUtil;
import valnonix.apps.libcommon.uri.TelUtil;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs.DialogFactory;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

/**
 * Long-press handler for a WebView. It picks a dialog from the hit-test type. Returning true
 * consumes the press; returning false lets the WebView handle it as it normally would.
 */
public class WebViewLongClickListener implements View.OnLongClickListener {

    private static final String tag = "WebViewLongClickListener";
    private Activity activity;
    private TabManager tabManager;

    public WebViewLongClickListener(Activity activity,
                                    TabManager tabManager) {
        this.activity = activity;
        this.tabManager = tabManager;
    }

    @Override
    public boolean onLongClick(View v) {
        // The cast assumes this listener is only ever set on a WebView. Any other view throws
        // ClassCastException here.
        WebView webView = (WebView) v;
        WebView.HitTestResult htr = webView.getHitTestResult();
        // No hit-test result means nothing is under the finger, so the press is left to the
        // default handling.
        if (htr == null){
            return false;
        }

        switch (htr.getType()){
            case WebView.HitTestResult.IMAGE_TYPE:
                return handleImage(webView, htr);
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                return handleAnchor(webView, htr);
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                return handleImageAnchor(webView, htr);
            case WebView.HitTestResult.PHONE_TYPE:
                return handlePhone(htr);
            case WebView.HitTestResult.EMAIL_TYPE:
                return handleEmail(htr);
            default:
                return handleUnsupported(htr);
        }
    }

    private boolean handleAnchor(WebView view, WebView.HitTestResult htr) {
        Logger.debug(tag, "Anchor HitTestResult type, with data: " + htr.getExtra());
        // The link URL and title come back asynchronously through this Message. The handler shows
        // the dialog when the WebView replies.
        Message anchorDialogHandler = new AnchorHandler(activity, tabManager).obtainMessage();
        // This returns at once. The dialog may appear later, or not at all if the reply carries no
        // url.
        view.requestFocusNodeHref(anchorDialogHandler);
        return true;
    }

    private boolean handleImageAnchor(WebView view, WebView.HitTestResult htr) {
        Logger.debug(tag, "Image anchor HitTestResult type, with data: " + htr.getExtra());
        // Same asynchronous path as anchors, but the reply is read for the "url" and "src" keys.
        Message imageAnchorDialogHandler = new ImageAnchorHandler(activity, tabManager).obtainMessage();
        view.requestFocusNodeHref(imageAnchorDialogHandler);
        return true;
    }

    private boolean handleImage(WebView view, WebView.HitTestResult htr) {
        Logger.debug(tag, "Image HitTestResult type, with data: " + htr.getExtra());
        // For an image hit, the extra is the image source URL.
        String imageUrl = htr.getExtra();
        String imageFileName = FileUtils.getName(UrlUtil.getPath(imageUrl));
        if(imageFileName == null || imageFileName.isEmpty()){
            imageFileName = view.getTitle();
        }
        if(imageFileName == null || imageFileName.isEmpty()){
            imageFileName = imageUrl;
        }
        DialogFactory.createImageDialog(activity, tabManager, imageFileName, imageUrl).show();
        return true;
    }

    private boolean handleEmail(WebView.HitTestResult htr) {
        Logger.debug(tag, "Email HitTestResult type, with data: " + htr.getExtra());
        String email = MailToUtil.toMailTo(htr.getExtra());
        DialogFactory.createEmailDialog(activity, email).show();
        return true;
    }

    private boolean handlePhone(WebView.HitTestResult htr) {
        Logger.debug(tag, "Phone HitTestResult type, with data: " + htr.getExtra());
        String tel = TelUtil.toTel(htr.getExtra());
        DialogFactory.createPhoneDialog(activity, tel).show();
        return true;
    }

    private boolean handleUnsupported(WebView.HitTestResult htr) {
        Logger.debug(tag, "Unsupported HitTestResult type: " + htr.getType() + " - discarding");
        return false;
    }

    /**
     * Holds the activity and tab manager only weakly. A reply arriving after the activity is
     * collected is then dropped instead of keeping it alive.
     */
    private abstract static class WeakActivityHandler extends Handler {
        protected WeakReference<Activity> activityRef;
        protected WeakReference<TabManager> tabManagerRef;

        public WeakActivityHandler(Activity activity,
                                   TabManager tabManager) {
            activityRef = new WeakReference<>(activity);
            tabManagerRef = new WeakReference<>(tabManager);
        }

        /**
         * Messages that arrive once the activity reference has cleared are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            if (hasActivity()) {
                processMessage(msg);
            }
        }

        private boolean hasActivity() {
            return activityRef.get() != null;
        }

        /**
         * Runs only after the activity was seen as non-null, but the tab manager reference may
         * still be null.
         */
        abstract protected void processMessage(Message msg);
    }

    private static class AnchorHandler extends WeakActivityHandler {
        public AnchorHandler(Activity activity,
                             TabManager tabManager) {
            super(activity, tabManager);
        }

        @Override
        protected void processMessage(Message msg) {
            // Both keys default to "". A missing url means no dialog is shown, while a missing
            // title just shows empty text.
            String linkText = msg.getData().getString("title", "");
            String linkUrl = msg.getData().getString("url", "");
            if(!linkUrl.isEmpty()){
                DialogFactory.createLinkDialog(activityRef.get(), tabManagerRef.get(), linkText, linkUrl).show();
            }
        }
    }

    private static class ImageAnchorHandler extends WeakActivityHandler {
        public ImageAnchorHandler(Activity activity,
                             TabManager tabManager) {
            super(activity, tabManager);
        }

        @Override
        protected void processMessage(Message msg) {
            // The "src" value is passed to the dialog as the image's display text.
            String linkUrl = msg.getData().getString("url", "");
            String text = msg.getData().getString("src", "");
            if(!linkUrl.isEmpty()){
                DialogFactory.createImageLinkDialog(activityRef.get(), tabManagerRef.get(), text, linkUrl).show();
            }
        }
    }
}
