package valnonix.apps.vd.viewcontainer.internal.webbrowser.state;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers.WebViewListener;

/**
 * Runs a script in the WebView at several load stages, but only for the page matching the tracked
 * URL. Per-page flags are cleared whenever that URL changes.
 */
public abstract class ScriptInjector implements WebViewListener {
    private Activity activity;
    private String currentUrl;
    private boolean skipped;
    private boolean injected;

    public ScriptInjector(Activity activity) {
        this.activity = activity;
        // Starts as empty so isCurrentUrl never dereferences null before the first onPageStarted.
        this.currentUrl = "";

        reset();
    }

    @Override
    public synchronized String getCurrentPageUrl() {
        return currentUrl;
    }

    public synchronized boolean isCurrentUrl(String url) {
        return currentUrl.equals(url);
    }

    @Override
    public synchronized void onPageStarted(String url) {
        currentUrl = url;
        reset();
    }

    @Override
    public synchronized void onPageFinished(WebView view) {
        // Events for a page other than the tracked one are ignored, so a stale load cannot receive
        // the script.
        if (isCurrentUrl(view.getUrl())) {
            inject(view);
        }
    }

    @Override
    public synchronized void onProgressChanged(WebView view, int newProgress) {
        if (isCurrentUrl(view.getUrl())) {
            // At full progress this routes through onPageFinished, which repeats the URL check and
            // injects, the same as other progress values.
            if (newProgress == 100) {
                onPageFinished(view);
            } else {
                inject(view);
            }
        }
    }

    // Injects once more per page, on the UI thread; called on the network thread, so the view is
    // touched only in the posted runnable
    @Override
    public synchronized void onResourceRequest(final WebView view) {
        // The flag is checked here but set only inside the posted runnable, so several calls made
        // before it runs can each post a runnable.
        if (!injected) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread because the URL may have changed between posting
                    // and running.
                    if (isCurrentUrl(view.getUrl())) {
                        injected = true;
                        inject(view);
                    }
                }
            });
        }
    }

    /**
     * Any URL other than the tracked one is always reported as skipped.
     */
    public synchronized boolean shouldSkip(String url) {
        return isCurrentUrl(url)
                ? skipped
                : true;
    }

    public synchronized void markSkipped(String url) {
        if (isCurrentUrl(url)) {
            skipped = true;
        }
    }

    protected Context getContext() {
        return activity;
    }

    protected boolean isSkipped() {
        return skipped;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void inject(WebView view) {
        // evaluateJavascript exists only from KitKat, so older devices get no injection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && shouldInject()) {
            view.evaluateJavascript(getScript(), null);
        }
    }

    private void reset() {
        skipped = false;
        injected = false;
    }

    protected abstract boolean shouldInject();
    protected abstract String getScript();
}
