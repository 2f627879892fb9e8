/*
 * Wires a MediaInterceptInjector into a CompositeWebViewListener and calls the composite's page
 * events by hand, reading what was injected from each shadow WebView's last evaluated JavaScript.
 * setUp reports PAGE as started, so PAGE is the tracked page unless a test starts another; each
 * check uses a new WebView loaded at a given URL, so an earlier evaluation cannot leak into a
 * later assertion.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.viewcontainer.internal.webbrowser.helpers.CompositeWebViewListener;

/**
 * The media-interception script reaches a page through the composite the WebView clients call:
 * once the tracked page finishes, not for a stale page, not after the page marked it done, and
 * from the network thread only by way of the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaInterceptInjectorTest {
    private static final String PAGE = "https://video.example/watch";

    /**
     * Holds the injector; tests call markSkipped and shouldSkip on it directly.
     */
    private MediaInterceptInjector navigation;
    private CompositeWebViewListener clients;
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        navigation = new MediaInterceptInjector(activity);
        clients = new CompositeWebViewListener();
        clients.addListener(navigation);
        // Starting PAGE here makes it the tracked page for every test.
        clients.onPageStarted(PAGE);
    }

    @Test
    public void finishedPageGetsTheScriptUntilThePageMarksItDone() {
        WebView page = webViewAt(PAGE);
        clients.onPageFinished(page);

        String script = shadowOf(page).getLastEvaluatedJavascript();
        // The script runs as a javascript: URL and reports back under one of two bridge names,
        // either of which is accepted.
        assertTrue(script.startsWith("javascript:"));
        assertTrue(script.contains("AppJsInterface.onMediaInterceptInjectDone")
                || script.contains("bridge.onMediaInterceptInjectDone"));
        // The composite records the started URL as the current page.
        assertEquals(PAGE, clients.getCurrentPageUrl());

        navigation.markSkipped(PAGE);
        assertTrue(navigation.shouldSkip(PAGE));
        // A new WebView, because the shadow keeps the last script and the old one would hide a
        // second injection.
        WebView again = webViewAt(PAGE);
        clients.onPageFinished(again);
        assertNull(shadowOf(again).getLastEvaluatedJavascript());

        // A new page clears the mark.
        clients.onPageStarted(PAGE + "?t=2");
        WebView next = webViewAt(PAGE + "?t=2");
        // Progress 100 on the newly started page is enough to inject.
        clients.onProgressChanged(next, 100);
        assertTrue(shadowOf(next).getLastEvaluatedJavascript().startsWith("javascript:"));
    }

    @Test
    public void stalePageGetsNothingAndOtherUrlsCountAsDone() {
        WebView stale = webViewAt("https://other.example/");
        clients.onPageFinished(stale);
        // Neither a finish nor partial progress on an untracked URL injects anything.
        clients.onProgressChanged(stale, 40);

        assertNull(shadowOf(stale).getLastEvaluatedJavascript());
        // An untracked URL counts as done.
        assertTrue(navigation.shouldSkip("https://other.example/"));
    }

    @Test
    public void resourceRequestOnTheNetworkThreadInjectsOnlyOnTheUiThread() throws Exception {
        final WebView page = webViewAt(PAGE);
        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                clients.onResourceRequest(page);
            }
        });
        network.start();
        // Waits at most 5 s for the network thread.
        network.join(5000);

        // Nothing is evaluated from the network thread itself; the injection waits for the main
        // looper.
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().startsWith("javascript:"));
    }

    private WebView webViewAt(String url) {
        // Each call builds a fresh WebView in the activity, so its last evaluated script starts
        // out null.
        WebView view = new WebView(activity);
        view.loadUrl(url);
        return view;
    }
}
