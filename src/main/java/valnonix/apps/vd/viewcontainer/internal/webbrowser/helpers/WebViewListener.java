package valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers;

import android.webkit.WebView;

/**
 * Receives URL, selection, progress and close events for a browser WebView.
 */
public interface WebViewListener {
    public void onUrlChanged(String newUrl);

    public String getUrl();

    public void onViewSelected(WebView view);

    public void onProgressChanged(WebView view, int progress);

    public void onViewClosed(WebView view);
}
