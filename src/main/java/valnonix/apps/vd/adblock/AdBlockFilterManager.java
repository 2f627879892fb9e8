/*
 * Front end for ad blocking. It wires a FilterEngine to the shared FilterManager, a white-list
 * provider, a filter file reader and the stored enable setting, then forwards page and request
 * checks to that engine. Loading, refreshing, adding and removing filter lists each go through a
 * new FilterLoader. Of these, start, enable and update run only while the setting is on. Callers
 * create a new manager for each action, as the subscribe dialog does.
 */
package valnonix.apps.vd.adblock;

import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.WebResourceRequest;

import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.adblock.filter.FilterEngine;
import valnonix.apps.vd.adblock.filter.FilterLoader;
import valnonix.apps.vd.filters.FilterManager;
import valnonix.apps.vd.adblock.filter.support.FilterFileReader;
import valnonix.apps.vd.adblock.filter.support.FilterSettings;
import valnonix.apps.vd.adblock.filter.support.WhiteListProvider;

/**
 * AdBlock dynamic filter manager.
 */
public class AdBlockFilterManager {
    private static final String TAG = "AdBlockFilterManager";

    private FilterManager filterManager;
    private FilterSettings settings;
    private FilterEngine engine;

    /**
     * The default wiring uses the FilterManager singleton and SettingsAdapter, which reads
     * AdBlockSettings. The second constructor lets other collaborators be supplied instead.
     */
    public AdBlockFilterManager() {
        this(FilterManager.getInstance(),
            new WhiteListProvider(),
            new FilterFileReader(),
            new SettingsAdapter());
    }

    public AdBlockFilterManager(FilterManager filterManager, WhiteListProvider whiteListProvider,
                                FilterFileReader filterFileReader, FilterSettings settings) {
        this.filterManager = filterManager;
        this.settings = settings;
        // The engine and this manager receive the same settings object, so both read one enabled
        // state.
        this.engine = new FilterEngine(TAG, filterManager, whiteListProvider, filterFileReader, settings);
    }

    public void start() {
        if (settings.isEnabled()) {
            Logger.debug(TAG, "AdBlock initialized, loading filters");
            new FilterLoader().load();
        }
    }

    public void enable() {
        // Filters load only when blocking is enabled and no lists are held yet, so turning
        // blocking on again does not reload lists already present. In contrast, start loads
        // whenever the setting is enabled.
        if (settings.isEnabled() && !filterManager.hasFilterLists()) {
            Logger.debug(TAG, "AdBlock enabled, loading filters");
            new FilterLoader().load();
        }
    }

    public void update() {
        if (settings.isEnabled()) {
            new FilterLoader().refresh();
        }
    }

    /**
     * Adding and removing lists run regardless of the enabled setting.
     */
    public void addFilterList(String title, String location) {
        new FilterLoader().add(title, location);
    }

    public void removeFilterLists(List<FilterSubscription> records) {
        new FilterLoader().remove(records);
    }

    /**
     * True when the page gets no element hiding.
     */
    public boolean isExcluded(String url) {
        return engine.isExcluded(url);
    }

    public List<String> getElementHidingSelectors(String url) {
        return engine.getElementHidingSelectors(url);
    }

    public List<String> getElementHidingExceptionSelectors(String url) {
        return engine.getElementHidingExceptionSelectors(url);
    }

    public boolean shouldBlockUrl(String url, String pageUrl) {
        return engine.isBlocked(url, pageUrl);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public boolean shouldBlockRequest(WebResourceRequest request, String pageUrl) {
        return engine.isBlocked(request, pageUrl);
    }

    /**
     * True blocks the pop-up.
     */
    public boolean isPopupBlocked(String url, String pageUrl) {
        return engine.isPopupBlocked(url, pageUrl);
    }

    /**
     * Adapts the static AdBlockSettings calls to the FilterSettings interface. Each call reads the
     * stored value anew.
     */
    private static class SettingsAdapter implements FilterSettings {
        @Override
        public boolean isEnabled() {
            return AdBlockSettings.isEnabled();
        }

        @Override
        public boolean isDisabled() {
            return AdBlockSettings.isDisabled();
        }
    }
}
