/*
 * Applies the same pattern as the ad-block manager to the miner filter set. A FilterEngine built
 * over the MinerFilterManager singleton, the MinerBlockSettings flag and an empty shared white
 * list answers URL and request block checks. Loading and refreshing go through a new
 * MinerFilterLoader each time and are skipped while the setting is off. There are no element
 * hiding, pop-up checks or list editing here.
 */
package valnonix.apps.vd.adblock;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.adblock.filter.FilterEngine;
import valnonix.apps.vd.adblock.filter.MinerFilterLoader;
import valnonix.apps.vd.filters.MinerFilterManager;
import valnonix.apps.vd.adblock.filter.support.FilterFileReader;
import valnonix.apps.vd.adblock.filter.support.FilterSettings;
import valnonix.apps.vd.adblock.filter.support.WhiteListProvider;

/**
 * MinerBlock dynamic filter manager.
 */
public class MinerBlockManager {
    private static final String TAG = "MinerBlockManager";

    private MinerFilterManager filterManager;
    private FilterSettings settings;
    private FilterEngine engine;

    public MinerBlockManager() {
        filterManager = MinerFilterManager.getInstance();
        settings = new SettingsAdapter();
        // The engine gets the same settings instance as the manager, so the enabled check here and
        // inside the engine both read MinerBlockSettings.
        engine = new FilterEngine(TAG,
                filterManager,
                new MinerWhiteList(),
                new FilterFileReader(),
                settings);
    }

    public void start() {
        if (settings.isEnabled()) {
            Logger.debug(TAG, "MinerBlock initialized, loading filters");
            new MinerFilterLoader().load();
        }
    }

    public void enable() {
        // Filters load only when no miner lists are held, so re-enabling keeps lists already
        // loaded. In contrast, start loads whenever the setting is enabled.
        if (settings.isEnabled() && !filterManager.hasFilterLists()) {
            Logger.debug(TAG, "MinerBlock enabled, loading filters");
            new MinerFilterLoader().load();
        }
    }

    public void update() {
        if (settings.isEnabled()) {
            new MinerFilterLoader().refresh();
        }
    }

    public boolean shouldBlockUrl(String url, String pageUrl) {
        return engine.isBlocked(url, pageUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldBlockRequest(WebResourceRequest request, String pageUrl) {
        return engine.isBlocked(request, pageUrl);
    }

    /**
     * Bridges the static MinerBlockSettings methods to FilterSettings. Each call reads the stored
     * value anew.
     */
    private static class SettingsAdapter implements FilterSettings {
        @Override
        public boolean isEnabled() {
            return MinerBlockSettings.isEnabled();
        }

        @Override
        public boolean isDisabled() {
            return MinerBlockSettings.isDisabled();
        }
    }

    /**
     * The white list starts empty and is static, so every instance shares the same list.
     */
    private static class MinerWhiteList extends WhiteListProvider {
        /**
         * getHostnames hands out this list object itself, so anything added through it is visible
         * to every engine using a MinerWhiteList.
         */
        private static List<String> hostnames = new ArrayList<>();

        @Override
        public List<String> getHostnames() {
            return hostnames;
        }
    }
}
