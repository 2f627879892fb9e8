package valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers;

import android.webkit.WebView;

/**
 * Receives page start, resource request, progress and page finish events for a browser WebView.
 * onResourceRequest runs on the WebView's network thread and must not touch the WebView there.
 */
public interface WebViewListener {
    public void onPageStarted(String newUrl);

    public String getCurrentPageUrl();

    public void onResourceRequest(WebView view);

    public void onProgressChanged(WebView view, int progress);

    public void onPageFinished(WebView view);
}
