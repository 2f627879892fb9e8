package valnonix.apps.vd.viewcontainer.internal.webbrowser.state;

import android.app.Activity;

import valnonix.apps.libcommon.asset.AssetReader;

/**
 * Injects the media-interception script, which reports the page's video and audio sources through
 * AppJsInterface, once per page unless the page marked it done.
 */
public class MediaInterceptInjector extends ScriptInjector {
    /**
     * Package-private so InjectScript bundles the same asset for the older APIs.
     */
    static final String SCRIPT_ASSET = "mediaIntercept.js";

    private static String script;

    public MediaInterceptInjector(Activity activity) {
        super(activity);
    }

    /**
     * Injects unless isSkipped reports that the page has already marked the script done.
     */
    @Override
    protected boolean shouldInject() {
        return !isSkipped();
    }

    @Override
    protected String getScript() {
        // Read once per process, like the selector-hiding script.
        if (script == null) {
            // The javascript: prefix lets the script be loaded as a URL.
            script = "javascript:" + new AssetReader(getContext()).readAsset(SCRIPT_ASSET);
        }

        return script;
    }
}
