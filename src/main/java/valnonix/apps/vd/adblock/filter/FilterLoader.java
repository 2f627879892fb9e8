/*
 * Keeps the ad-block rule store in step with the subscription table. The public calls only queue
 * work on one shared background thread. loadFilters first tries the compiled cache, which counts
 * only when its format version and its list of locations still match. It then fetches or reparses
 * each list as needed and rewrites the cache when anything changed. download fetches and parses a
 * list, follows one redirect and records the result in the table. saveCompiled stores the
 * serialized rules together with the version and locations that restoreCompiled checks later.
 */
package valnonix.apps.vd.adblock.filter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import valnonix.apps.libcommon.http.HttpRequest;
import valnonix.apps.libcommon.http.HttpResponse;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.adblock.AdBlockSettings;
import valnonix.apps.vd.adblock.FilterSubscription;
import valnonix.apps.vd.adblock.monitor.AdBlockErrors;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.database.table.AdblockSubscriptionsTable;
import valnonix.apps.vd.filter.FilterList;
import valnonix.apps.vd.filter.FilterSet;
import valnonix.apps.vd.filters.FilterManager;
import valnonix.apps.vd.helper.ConnectionUtil;
import valnonix.apps.vd.storage.cache.SerializedCache;
import valnonix.apps.vd.storage.filterlist.FilterListParser;

/**
 * Fills the AdBlock store from the subscriptions: the compiled cache, the stored list text or a
 * download, as the update policy and the connection allow. All work runs in the background, one
 * task after another.
 */
public class FilterLoader {
    private static final String TAG = "FilterLoader";

    /**
     * Serial: loads, updates, adds and removes must not interleave.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * The one store that every add, removal, serialization and restore in this class goes through.
     */
    private FilterManager filterManager = FilterManager.getInstance();

    public FilterLoader() {
    }

    /**
     * Loads every list; expired ones are downloaded again when the update policy allows it.
     */
    public void load() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // false lets the compiled cache be used and fetches only expired lists.
                loadFilters(false);
            }
        });
    }

    /**
     * Downloads every list now; a list that cannot be fetched keeps its stored text.
     */
    public void refresh() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // true skips the compiled cache and fetches every list, whatever its expiry or the
                // update policy.
                loadFilters(true);
            }
        });
    }

    /**
     * Subscribes to the list at location, unless it is already there. When it cannot be fetched,
     * the subscription is dropped again and the error broadcast names the location.
     */
    public void add(final String title, final String location) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AdblockSubscriptionsTable store = AppDatabase.getFilterStore();
                if (store.containsUrl(location)) {
                    return;
                }

                FilterSubscription record = new FilterSubscription(title, location);
                // The record is stored before downloading, because download writes the update
                // time, expiry and attribution to its row.
                store.addSubscription(record);
                if (download(record)) {
                    saveCompiled();
                } else {
                    // Removing the row undoes the insert; no rules were added, since download adds
                    // a list to the store only after it has been accepted.
                    store.removeSubscription(record);
                    AdBlockErrors.sendSubscribeError(MyApplication.getInstance(), location);
                }
            }
        });
    }

    /**
     * Drops the subscriptions with their stored text and their rules.
     */
    public void remove(final List<FilterSubscription> records) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AdblockSubscriptionsTable store = AppDatabase.getFilterStore();
                for (FilterSubscription record : records) {
                    store.removeSubscription(record);
                    filterManager.removeFilterList(record.getUrl());
                }
                saveCompiled();
            }
        });
    }

    private void loadFilters(boolean updateAll) {
        List<FilterSubscription> records = AppDatabase.getFilterStore().getAll();
        // With updateAll the cache is skipped, so every list is built again from downloads or
        // stored text.
        boolean restored = !updateAll && restoreCompiled(records);
        boolean changed = false;

        for (FilterSubscription record : records) {
            // Because of the short circuit, download runs only when shouldDownload allows it, and
            // a failed download counts as not downloaded.
            boolean downloaded = shouldDownload(record, updateAll) && download(record);
            // Falls back to the stored text unless the list is already in the store, for example
            // from the restored cache; a list with neither gets no rules.
            if (!downloaded && !isLoaded(record) && record.existsOnDisk()) {
                addList(record.getUrl(), record.getCachedText());
            }
            changed |= downloaded;
        }

        // For example, a restored cache with nothing expired writes nothing, while a cache miss or
        // any new download rewrites the cache.
        if (changed || !restored) {
            saveCompiled();
        }
    }

    private boolean shouldDownload(FilterSubscription record, boolean updateAll) {
        // && binds tighter than ||, so a forced update always downloads; otherwise only an expired
        // list is fetched, and only when the policy and the connection allow it.
        return updateAll || record.isExpired() && isAutomaticUpdateAllowed();
    }

    private boolean isAutomaticUpdateAllowed() {
        switch (AdBlockSettings.getUpdatePolicy()) {
            case AUTOMATIC_ANY:
                return ConnectionUtil.isOnline();
            case AUTOMATIC_ONLY_WIFI:
                return ConnectionUtil.isWifiConnected();
            default:
                return false;
        }
    }

    private boolean isLoaded(FilterSubscription record) {
        return filterManager.getFilterListNames().contains(record.getUrl());
    }

    /**
     * Fetches and parses the list, follows one "Redirect", and stores its text and metadata.
     */
    private boolean download(FilterSubscription record) {
        String location = record.getUrl();
        String text = readText(location);
        FilterList list = text != null ? parse(location, text) : null;
        if (list != null && list.isRedirected()) {
            // The table gets the new address. record.getUrl() is read again below, so the second
            // fetch uses the redirect target, and the rules under the old location are dropped.
            AppDatabase.getFilterStore().updateUrl(record, list.getRedirect());
            filterManager.removeFilterList(location);
            location = record.getUrl();
            text = readText(location);
            list = text != null ? parse(location, text) : null;
        }

        // A second redirect is not followed; it fails like an unreachable or invalid list.
        if (list == null || !list.isValid() || list.isRedirected()) {
            return false;
        }

        filterManager.addFilterList(list);
        AdblockSubscriptionsTable store = AppDatabase.getFilterStore();
        store.updateLastUpdateTime(record, text);
        // Only a positive expiry from the list is written; otherwise the stored value stays.
        if (list.getExpires() > 0) {
            store.updateExpireTime(record, list.getExpires());
        }
        if (list.getHomepage() != null && !list.getHomepage().isEmpty()) {
            store.updateAttribution(record, list.getHomepage());
        }
        return true;
    }

    private void addList(String location, String text) {
        filterManager.addFilterList(parse(location, text));
    }

    private FilterList parse(String location, String text) {
        return new FilterListParser().parse(location, text);
    }

    /**
     * The body of a 200 answer, lines kept; null on any other answer or error.
     */
    private String readText(String location) {
        HttpResponse response = null;
        try {
            response = new HttpRequest().setUrl(location).execute();
            // Any status other than 200, including 304 or 206, counts as a failed download.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.warn(TAG, "Can't download filter list " + location + ": " + response.getResponseCode());
                return null;
            }
            return readAll(response.getInputStream());
        } catch (Exception e) {
            Logger.error(TAG, "Can't download filter list " + location, e);
            return null;
        } finally {
            // response stays null when execute throws, so only a response that was opened gets
            // closed.
            if (response != null) {
                response.close();
            }
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips \r\n, \n or \r, so every line end comes out as \n, including one
                // after the last line.
                builder.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return builder.toString();
    }

    private boolean restoreCompiled(List<FilterSubscription> records) {
        SerializedCache cache = new SerializedCache();
        // A mismatch in the version or in the subscribed locations means the cached rules belong
        // to another format or another set of lists, so they are not used.
        if (!cache.hasVersion() || !cache.hasFilters() || cache.loadVersion() != FilterSet.FORMAT_VERSION
                || !cache.loadFilterUrls().equals(getLocations(records))) {
            return false;
        }

        filterManager.deserialize(cache.loadFilters());
        // An empty result counts as a miss, so loadFilters rebuilds the rules and rewrites the
        // cache.
        return filterManager.hasFilterLists();
    }

    private void saveCompiled() {
        byte[] filters = filterManager.serialize();
        // Nothing is stored when the rule store is empty; the previous cache files stay as they
        // are.
        if (filters.length == 0) {
            return;
        }

        SerializedCache cache = new SerializedCache();
        cache.saveFilters(filters);
        cache.saveVersion(FilterSet.FORMAT_VERSION);
        // The locations are read fresh from the table, so they include the additions and removals
        // this task has just made.
        cache.saveFilterUrls(getLocations(AppDatabase.getFilterStore().getAll()));
    }

    private static ArrayList<String> getLocations(List<FilterSubscription> records) {
        ArrayList<String> locations = new ArrayList<String>();
        for (FilterSubscription record : records) {
            locations.add(record.getUrl());
        }
        return locations;
    }
}
