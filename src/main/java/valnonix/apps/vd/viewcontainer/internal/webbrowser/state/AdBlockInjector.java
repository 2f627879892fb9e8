/*
 * Injects the ad-block element-hiding script into pages when ad blocking is enabled, the page was
 * not marked skipped and the filter does not exclude it.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.state;

import android.app.Activity;

import valnonix.apps.libcommon.asset.AssetReader;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.adblock.AdBlockSettings;

public class AdBlockInjector extends ScriptInjector {
    /**
     * Shared by all instances: the asset is read on the first getScript call and kept as a
     * javascript: URL string from then on.
     */
    private static String script;
    private AdBlockFilterManager filter = new AdBlockFilterManager();

    public AdBlockInjector(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean shouldInject() {
        return !isSkipped()
                && AdBlockSettings.isEnabled()
                && !filter.isExcluded(getCurrentPageUrl());
    }

    public boolean isElementHidingEnabled(String pageUrl) {
        // Also requires the URL to be the page currently tracked, so calls for an earlier page
        // return false.
        return isCurrentUrl(pageUrl)
                && AdBlockSettings.isEnabled()
                && !filter.isExcluded(pageUrl);
    }

    @Override
    protected String getScript() {
        if (script == null) {
            script = "javascript:"
                    + new AssetReader(getContext()).readAsset("adBlockSelectorHiding.js");
        }

        return script;
    }
}
