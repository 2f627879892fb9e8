/*
 * Holds one shared FilterSet for ad-block filtering behind a read-write lock. Lookups from many
 * threads run at the same time, while changes get exclusive access. Adding or removing a list
 * rebuilds the set under the write lock, so readers never see a half-updated set. The whole set
 * can be written to bytes and read back, and a failed read leaves the current set in place.
 * Queries forward to the FilterSet while holding the read lock.
 */
package valnonix.apps.vd.filters;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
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
public class FilterManager implements FilterManagerApi {
    private static final String TAG = "FilterManager";
    /**
     * Created lazily in getInstance. That method is synchronized, so two threads cannot create
     * separate instances.
     */
    private static FilterManager instance;
    private FilterSet filterSet;
    /**
     * Taking and releasing this lock also makes the new filterSet reference visible to readers
     * after deserialize swaps it, although the field is not volatile.
     */
    private ReadWriteLock lock;

    private FilterManager() {
        filterSet = new FilterSet();
        lock = new ReentrantReadWriteLock();
    }

    public static synchronized FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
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

    public List<String> getFilterListNames() {
        lock.readLock().lock();
        try {
            return filterSet.getFilterListNames();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void addFilterList(final FilterList filterList) {
        // Validation runs before the lock is taken, so an invalid list never blocks readers and
        // leaves the set unchanged.
        if (!filterList.isValid()) {
            Logger.error(TAG, "Discarding invalid filter list: " + filterList.getName());
            return;
        }

        lock.writeLock().lock();
        try {
            // This check only picks the log message. Both branches add the list and rebuild.
            if (filterSet.containsFilterList(filterList.getName())) {
                Logger.debug(TAG, "Updating filter list: " + filterList.getName());
            } else {
                Logger.debug(TAG, "Adding new filter list: " + filterList.getName());
            }

            filterSet.addFilterList(filterList);
            filterSet.rebuild("AdBlock");
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void removeFilterList(String filterListName) {
        lock.writeLock().lock();
        try {
            // An unknown name does nothing and skips the rebuild.
            if (filterSet.containsFilterList(filterListName)) {
                Logger.debug(TAG, "Removing filter list: " + filterListName);
                filterSet.removeFilterList(filterListName);
                filterSet.rebuild("AdBlock");
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public byte[] serialize() {
        try {
            // Preallocates 6 MB (6 * 1024 * 1024 bytes) so that a large set is written without
            // repeated buffer growth.
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(6 * 1024 * 1024);
            DataOutputStream out = new DataOutputStream(byteOutputStream);
            // Only the write into the buffer needs the lock. The buffer is local to this call, so
            // copying it out after unlocking needs no lock.
            lock.readLock().lock();
            try {
                filterSet.serialize(out);
            } finally {
                lock.readLock().unlock();
            }

            return byteOutputStream.toByteArray();
        } catch (Exception e) {
            Logger.error(TAG, "Can't serialize filterSets", e);
            // Any failure yields an empty array rather than an exception, so a length of zero is
            // the failure signal.
            return new byte[0];
        }
    }

    public void deserialize(final byte[] filters) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(filters));
            // Parsing happens outside the lock into a temporary set, so slow or failing input
            // neither blocks readers nor touches the current set. Only the reference swap and the
            // rebuild need the write lock.
            FilterSet tempFilterSet = FilterSet.deserialize(in);
            lock.writeLock().lock();
            try {
                filterSet = tempFilterSet;
                filterSet.rebuild("AdBlock");
            } finally {
                lock.writeLock().unlock();
            }
        } catch (Exception e) {
            Logger.error(TAG, "Can't deserialize filterSets, using old data", e);
        }
    }

    @Override
    public boolean isWhiteListed(String documentUrl, String candidateUrl) {
        // The read lock stops a concurrent add, remove or deserialize from swapping or rebuilding
        // the set during the query.
        lock.readLock().lock();
        try {
            return filterSet.isWhiteListed(documentUrl, candidateUrl);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean hasExceptionRule(String documentUrl, String candidateUrl) {
        lock.readLock().lock();
        try {
            return filterSet.hasExceptionRule(documentUrl, candidateUrl);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<String> getElementHideRules(String host, String url) {
        lock.readLock().lock();
        try {
            return filterSet.getElementHideRules(host, url);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public List<String> getElementHideExceptions(String host, String url) {
        lock.readLock().lock();
        try {
            return filterSet.getElementHideExceptions(host, url);
        } finally {
            lock.readLock().unlock();
        }
    }

    @Override
    public boolean isBlocked(final String documentUrl, RequestOptions option, String subjectUrl, String type) {
        lock.readLock().lock();
        try {
            return filterSet.isBlocked(documentUrl, option, subjectUrl, type);
        } finally {
            lock.readLock().unlock();
        }
    }
}
