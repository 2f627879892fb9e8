package valnonix.apps.vd.viewcontainer.internal.webbrowser.callbacks;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.state.AdBlockInjector;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.state.MediaInterceptInjector;

import org.json.JSONArray;
import org.json.JSONException;

public class ScriptBridge {
    private static final String tag = "ScriptBridge";

    private Activity activity;
    private WebView webView;
    private TabManager tabManager;
    private AdBlockFilterManager ruleStore;
    private MediaInterceptInjector mediaInterceptor;
    private AdBlockInjector selectorHider;
    /**
     * Built once so that disabled element hiding returns "[]", which the script can still parse as
     * an array.
     */
    private static final String EMPTY_ARRAY_JSON = new JSONArray(new ArrayList<String>()).toString();

    public ScriptBridge(Activity activity,
                        WebView webView,
                        TabManager tabManager,
                        MediaInterceptInjector mediaInterceptor,
                        AdBlockInjector selectorHider) {
        this.activity = activity;
        this.webView = webView;
        this.tabManager = tabManager;
        this.mediaInterceptor = mediaInterceptor;
        this.selectorHider = selectorHider;
        ruleStore = new AdBlockFilterManager();
    }

    @JavascriptInterface
    public String getElementHidingSelectors(String pageUrl) {
        // Per-page switch. When it is off, the script gets an empty selector list rather than an
        // error.
        if (!selectorHider.isElementHidingEnabled(pageUrl)) {
            return EMPTY_ARRAY_JSON;
        }
        List<String> selectors = ruleStore.getElementHidingSelectors(pageUrl);
        return new JSONArray(selectors).toString();
    }

    @JavascriptInterface
    public String getElementHidingExceptionSelectors(String pageUrl) {
        if (!selectorHider.isElementHidingEnabled(pageUrl)) {
            return EMPTY_ARRAY_JSON;
        }
        List<String> selectors = ruleStore.getElementHidingExceptionSelectors(pageUrl);
        return new JSONArray(selectors).toString();
    }

    /**
     * Together with onSelectorHidingInjectDone, this lets the page script skip a second injection
     * for the same page URL.
     */
    @JavascriptInterface
    public boolean isSelectorHidingInjectAlreadyDone(String pageUrl) {
        return selectorHider.shouldSkip(pageUrl);
    }

    @JavascriptInterface
    public void onSelectorHidingInjectDone(String pageUrl) {
        Logger.debug(tag, "onSelectorHidingInjectDone");
        selectorHider.markSkipped(pageUrl);
    }

    /**
     * Same once-per-page guard, kept separately for the media-interception script.
     */
    @JavascriptInterface
    public boolean isMediaInterceptInjectAlreadyDone(String pageUrl) {
        return mediaInterceptor.shouldSkip(pageUrl);
    }

    @JavascriptInterface
    public void onMediaInterceptInjectDone(String pageUrl) {
        Logger.debug(tag, "onMediaInterceptInjectDone");
        mediaInterceptor.markSkipped(pageUrl);
    }

    @JavascriptInterface
    public void videoReady(String videoUrl) {
        if (UrlFileUtils.isBlobUrl(videoUrl) == false) {
            notifyMediaIntercepted(videoUrl);
        }
    }

    @JavascriptInterface
    public void videosReady(String videoUrlsJson) {
        // Input is a JSON array of strings. Malformed JSON is logged and treated as an empty list,
        // which yields null and no notification.
        String videoUrl = pickVideoUrl(videoUrlsJson);
        if (videoUrl != null) {
            notifyMediaIntercepted(videoUrl);
        }
    }

    @JavascriptInterface
    public void audioReady(String audioUrl) {
        if (UrlFileUtils.isBlobUrl(audioUrl) == false) {
            notifyMediaIntercepted(audioUrl);
        }
    }

    @JavascriptInterface
    public void audiosReady(String audioUrlsJson) {
        String audioUrl = pickAudioUrl(audioUrlsJson);
        if (audioUrl != null) {
            notifyMediaIntercepted(audioUrl);
        }
    }

    private List<String> parseJsonList(String json) {
        // Stays empty if parsing fails at the start. A failure partway keeps the items read before
        // it.
        List<String> list = new ArrayList<String>(16);
        try {
            JSONArray jArray = new JSONArray(json);
            for (int i = 0; i < jArray.length(); i++) {
                list.add(jArray.getString(i));
            }
        } catch (JSONException e) {
            Logger.error(tag, e.getMessage(), e);
        }
        return list;
    }

    /**
     * Priority order: the first M3U8 URL, then the first video-file URL, then the first URL
     * that is not a blob: URL. Null means nothing qualified.
     */
    private String pickVideoUrl(String videoUrlsJson) {
        List<String> videoUrls = parseJsonList(videoUrlsJson);
        // prefer m3u8 url if any
        for (String videoUrl : videoUrls) {
            if (UrlFileUtils.isM3u8File(videoUrl)) {
                return videoUrl;
            }
        }
        // prefer direct video url if any
        for (String videoUrl : videoUrls) {
            if (UrlFileUtils.isVideoFile(videoUrl)) {
                return videoUrl;
            }
        }
        // pick first non-blob url if any
        return firstNonBlobUrl(videoUrls);
    }

    /**
     * Priority order: the first audio-file URL, then the first URL that is not a blob: URL.
     */
    private String pickAudioUrl(String audioUrlsJson) {
        List<String> audioUrls = parseJsonList(audioUrlsJson);
        // prefer audio url
        for (String audioUrl : audioUrls) {
            if (UrlFileUtils.isAudioFile(audioUrl)) {
                return audioUrl;
            }
        }
        // then pick first non-blob url if any
        return firstNonBlobUrl(audioUrls);
    }

    /**
     * The first URL that is not a blob: URL, or null.
     */
    private String firstNonBlobUrl(List<String> urls) {
        for (String url : urls) {
            if (UrlFileUtils.isBlobUrl(url) == false) {
                return url;
            }
        }
        return null;
    }

    /**
     * TabManager touches UI, so the call is posted from the JavaScript thread to the UI thread.
     * The webView and URL are captured for the posted task.
     */
    private void notifyMediaIntercepted(final String mediaUrl) {
        Logger.debug(tag, "Intercepted media type: recommended, url: " + mediaUrl);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tabManager.onRecommendedMediaFound(webView, mediaUrl);
            }
        });
    }
}
