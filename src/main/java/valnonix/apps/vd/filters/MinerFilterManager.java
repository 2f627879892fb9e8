/*
 * Keeps a separate FilterSet for miner blocking behind its own read-write lock. It follows the
 * same locking pattern as the ad-block manager but rebuilds under the "MinerBlock" name. Only
 * isBlocked consults the filters. Element hiding always returns one shared empty list, and the
 * whitelist and exception checks always return false. Lists can be added but not removed or
 * serialized.
 */
package valnonix.apps.vd.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.filter.FilterList;
import valnonix.apps.vd.filter.RequestOptions;
import valnonix.apps.vd.filter.FilterSet;

/**
 * This class is thread-safe.
 */
public class MinerFilterManager implements FilterManagerApi {

    private static final String TAG = "MinerFilterManager";
    /**
     * Shared by both element-hide methods, so every caller receives this same instance.
     */
    private static final List<String> emptyList = new ArrayList<String>();
    private static MinerFilterManager instance;
    private FilterSet filterSet;
    private ReadWriteLock lock;

    private MinerFilterManager() {
        filterSet = new FilterSet();
        lock = new ReentrantReadWriteLock();
    }

    public static synchronized MinerFilterManager getInstance() {
        if (instance == null) {
            instance = new MinerFilterManager();
        }
        return instance;
    }

    public boolean hasFilterLists() {
        lock.readLock().lock();
        try {
            return filterSet.hasFilterLists();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addFilterList(final FilterList filterList) {
        // Invalid lists are rejected before the lock is taken. Each accepted list triggers a full
        // rebuild under the write lock.
        if (!filterList.isValid()) {
            Logger.error(TAG, "Discarding invalid filter list: " + filterList.getName());
            return;
        }

        lock.writeLock().lock();
        try {
            filterSet.addFilterList(filterList);
            filterSet.rebuild("MinerBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    @Override
    public List<String> getElementHideRules(String host, String url) {
        return emptyList;
    }

    @Override
    public List<String> getElementHideExceptions(String host, String url) {
        return emptyList;
    }

    @Override
    public boolean isBlocked(final String documentUrl, RequestOptions option, String subjectUrl, String type) {
        // The read lock keeps a concurrent addFilterList from rebuilding the set during the
        // lookup.
        lock.readLock().lock();
        try {
            return filterSet.isBlocked(documentUrl, option, subjectUrl, type);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isWhiteListed(String documentUrl, String candidateUrl) {
        return false;
    }

    @Override
    public boolean hasExceptionRule(String documentUrl, String candidateUrl) {
        return false;
    }
}
