/*
 * Passes each WebViewListener event on to every registered listener, in the order they were added.
 * The current page URL is answered by the first listener alone. Listeners can only be added, and a
 * listener added twice receives each event twice.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class CompositeWebViewListener implements WebViewListener {
    private List<WebViewListener> listeners = new ArrayList<WebViewListener>(4);

    public void addListener(WebViewListener listener) {
        listeners.add(listener);
    }

    @Override
    public String getCurrentPageUrl() {
        // With no listeners the URL is an empty string rather than null.
        return listeners.isEmpty() ? "" : listeners.get(0).getCurrentPageUrl();
    }

    @Override
    public void onPageStarted(String url) {
        for (WebViewListener listener : listeners) {
            listener.onPageStarted(url);
        }
    }

    @Override
    public void onResourceRequest(WebView view) {
        for (WebViewListener listener : listeners) {
            listener.onResourceRequest(view);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        for (WebViewListener listener : listeners) {
            listener.onProgressChanged(view, progress);
        }
    }

    @Override
    public void onPageFinished(WebView view) {
        for (WebViewListener listener : listeners) {
            listener.onPageFinished(view);
        }
    }
}
