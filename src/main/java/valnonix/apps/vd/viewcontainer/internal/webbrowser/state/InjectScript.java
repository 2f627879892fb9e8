package valnonix.apps.vd.viewcontainer.internal.webbrowser.state;

import valnonix.apps.libcommon.asset.AssetReader;
import valnonix.apps.vd.application.MyApplication;

/**
 * The page scripts (selector hiding, media interception) as one javascript: URL, loaded after each
 * page where evaluateJavascript is missing (before API 19).
 */
public class InjectScript {
    private static String injectUrl;

    /**
     * Synchronized so the two asset reads happen only once per process, even if several threads
     * ask on first use.
     */
    public static synchronized String getInjectUrl() {
        if (injectUrl == null) {
            AssetReader reader = new AssetReader(MyApplication.getInstance());
            // Selector hiding comes first, then the media script, joined into one URL.
            injectUrl = "javascript:" + reader.readAsset("adBlockSelectorHiding.js")
                    + reader.readAsset(MediaInterceptInjector.SCRIPT_ASSET);
        }

        return injectUrl;
    }
}
