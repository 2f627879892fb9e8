/*
 * Keeps an in-memory list of history entries with a soft size limit. add stores a copy of each
 * entry not already present, and the lookups hand out copies, so outside code changes stored
 * entries only through updateByUrl or removal. The list can grow past the limit; callers check
 * isOverLimit, ask excessItems for the entries with the lowest order numbers and drop them with
 * removeByOrder. nextOrderNumber gives one above the highest stored number, so a new entry sorts
 * after the old ones.
 */
package valnonix.apps.vd.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnonix.apps.vd.history.HistoryEntry;

public class HistoryList {
    private static final String LOG_TAG = "HistoryList";
    /**
     * Orders ascending by order number, so the lowest numbers come first.
     */
    private static final Comparator<HistoryEntry> ORDER_COMPARATOR = new Comparator<HistoryEntry>() {
        @Override
        public int compare(HistoryEntry lhs, HistoryEntry rhs) {
            return lhs.getOrderNumber() - rhs.getOrderNumber();
        }
    };

    private List<HistoryEntry> categories;
    private int limit;

    public HistoryList(int limit) {
        this.categories = new ArrayList<HistoryEntry>();
        this.limit = limit;
    }

    /**
     * Scans for the highest order number and adds one; on an empty list max stays -1 and the
     * result is 0, and with numbers 3 and 7 stored it is 8.
     */
    public int nextOrderNumber() {
        int max = -1;

        for (HistoryEntry category : categories) {
            if (category.getOrderNumber() > max) {
                max = category.getOrderNumber();
            }
        }

        return max + 1;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Strictly greater: a list holding exactly limit entries is not over it.
     */
    public boolean isOverLimit() {
        return categories.size() > this.limit;
    }

    public List<HistoryEntry> copyAll() {
        List<HistoryEntry> result = new ArrayList<HistoryEntry>(categories.size());

        for (HistoryEntry category : categories) {
            result.add(category.copy());
        }

        return result;
    }

    public HistoryEntry findCopyByUrl(String url) {
        HistoryEntry result = findEntry(url);

        return result != null ? result.copy() : null;
    }

    /**
     * Returns the stored entries themselves, not copies, so their order numbers can be passed
     * straight to removeByOrder.
     */
    public List<HistoryEntry> excessItems() {
        if (!isOverLimit()) {
            return new ArrayList<HistoryEntry>();
        }

        // With limit 5 and 7 entries the excess is 2, so a sorted copy of the list is cut to its
        // two lowest-ordered entries; with only one extra entry, Collections.min finds it without
        // sorting.
        int excess = categories.size() - limit;
        List<HistoryEntry> items = new ArrayList<HistoryEntry>(excess);
        if (excess == 1) {
            items.add(Collections.min(categories, ORDER_COMPARATOR));
        } else {
            items.addAll(categories);
            Collections.sort(items, ORDER_COMPARATOR);
            // subList is a view backed by the sorted copy, not by categories.
            items = items.subList(0, excess);
        }

        return items;
    }

    public boolean contains(HistoryEntry category) {
        // Relies on HistoryEntry.equals; add skips any category it reports as already present.
        return categories.contains(category);
    }

    public void add(HistoryEntry category) {
        if (!contains(category)) {
            categories.add(category.copy());
        }
    }

    /**
     * Renames the first entry whose URL matches; an unknown URL changes nothing.
     */
    public void updateByUrl(String url, String newName) {
        HistoryEntry category = findEntry(url);
        if (category != null) {
            category.setName(newName);
        }
    }

    /**
     * Removes only the first entry with this order number; an unknown number is ignored.
     */
    public void removeByOrder(int orderNum) {
        int index = indexOfOrder(orderNum);
        if (index != -1) {
            categories.remove(index);
        }
    }

    public void clear() {
        categories.clear();
    }

    /**
     * Returns the stored entry, not a copy; when URLs repeat, the first match wins.
     */
    private HistoryEntry findEntry(String url) {
        for (HistoryEntry category : categories) {
            if (category.getUrl().equals(url)) {
                return category;
            }
        }

        return null;
    }

    private int indexOfOrder(int order) {
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getOrderNumber() == order) {
                return i;
            }
        }

        return -1;
    }
}
