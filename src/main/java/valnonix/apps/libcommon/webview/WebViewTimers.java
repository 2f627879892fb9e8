/*
 * Pauses or resumes WebView timers by creating a throwaway WebView, calling the method and
 * destroying it. These timer calls act on all WebViews in the process, so any instance will do.
 */
package valnonix.apps.libcommon.webview;

import android.content.Context;
import android.webkit.WebView;

import valnonix.apps.libcommon.logging.Logger;

public class WebViewTimers {
    private static final String TAG = "WebViewTimers";

    private WebViewTimers() {}

    public static void pauseTimers(Context context) {
        Logger.info(TAG, "====> WebView.pauseTimers");
        WebView webView = new WebView(context);
        webView.pauseTimers();
        webView.destroy();
    }

    public static void resumeTimers(Context context) {
        Logger.info(TAG, "====> WebView.resumeTimers");
        WebView webView = new WebView(context);
        webView.resumeTimers();
        webView.destroy();
    }
}
