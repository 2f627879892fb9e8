package valnonix.apps.vd.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.vd.history.ThumbnailItem;

/**
 * Keyed by id in insertion order. Stored items are copies, and reads return copies, so callers
 * cannot alter cached items directly.
 */
public class ItemCache {
    private Map<Long, ThumbnailItem> items;

    public ItemCache() {
        items = new LinkedHashMap<Long, ThumbnailItem>();
    }

    public Set<Long> getIds() {
        // Live key view: removals through it change the cache.
        return items.keySet();
    }

    public List<ThumbnailItem> getAll() {
        List<ThumbnailItem> copies = new ArrayList<ThumbnailItem>(items.size());

        for (Map.Entry<Long, ThumbnailItem> item : items.entrySet()) {
            copies.add(item.getValue().copy());
        }

        return copies;
    }

    public ThumbnailItem findByUrl(String url) {
        for (Map.Entry<Long, ThumbnailItem> item : items.entrySet()) {
            // Linear scan; the first match in insertion order wins, and a stored item with a null
            // url throws.
            if (item.getValue().getUrl().equals(url)) {
                return item.getValue().copy();
            }
        }

        return null;
    }

    public boolean containsId(long id) {
        return items.containsKey(id);
    }

    public boolean contains(ThumbnailItem item) {
        return containsId(item.getId());
    }

    public boolean containsUrl(ThumbnailItem item) {
        for (Map.Entry<Long, ThumbnailItem> oldItem : items.entrySet()) {
            if (oldItem.getValue().getUrl().equals(item.getUrl())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Duplicate ids are ignored; the first stored copy is kept.
     */
    public void add(ThumbnailItem item) {
        if (!contains(item)) {
            items.put(item.getId(), item.copy());
        }
    }

    /**
     * Removing before re-adding moves the item to the end of the iteration order. Unknown ids are
     * not added.
     */
    public void replace(ThumbnailItem item) {
        if (contains(item)) {
            remove(item);
            add(item);
        }
    }

    /**
     * Changes the stored item in place, unlike the copy-based methods.
     */
    public void setIcon(long id, Bitmap icon) {
        ThumbnailItem item = items.get(id);
        if (item != null) {
            item.setBitmap(icon);
        }
    }

    public void removeById(long id) {
        items.remove(id);
    }

    public void remove(ThumbnailItem item) {
        removeById(item.getId());
    }
}
