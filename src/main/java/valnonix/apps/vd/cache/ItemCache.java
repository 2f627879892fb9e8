/*
 * Holds bookmarks in memory, keyed by id, in insertion order because the map is a LinkedHashMap.
 * Items are stored as copies, and getAll and findByUrl hand out copies, so stored items change
 * only through setIcon, replace or removal.
 */
package valnonix.apps.vd.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import valnonix.apps.vd.history.Bookmark;

public class ItemCache {
    private Map<Long, Bookmark> items;

    public ItemCache() {
        items = new LinkedHashMap<Long, Bookmark>();
    }

    /**
     * The key set is a live view of the map, so removing a key through it also removes that
     * bookmark.
     */
    public Set<Long> getIds() {
        return items.keySet();
    }

    public List<Bookmark> getAll() {
        List<Bookmark> copies = new ArrayList<Bookmark>(items.size());

        for (Map.Entry<Long, Bookmark> item : items.entrySet()) {
            copies.add(item.getValue().copy());
        }

        return copies;
    }

    public Bookmark findByUrl(String url) {
        for (Map.Entry<Long, Bookmark> item : items.entrySet()) {
            // The first match in insertion order wins.
            if (item.getValue().getUrl().equals(url)) {
                return item.getValue().copy();
            }
        }

        return null;
    }

    public boolean containsId(long id) {
        return items.containsKey(id);
    }

    public boolean contains(Bookmark item) {
        return containsId(item.getId());
    }

    /**
     * Matches by URL only, unlike contains, which matches by id.
     */
    public boolean containsUrl(Bookmark item) {
        for (Map.Entry<Long, Bookmark> oldItem : items.entrySet()) {
            if (oldItem.getValue().getUrl().equals(item.getUrl())) {
                return true;
            }
        }

        return false;
    }

    public void add(Bookmark item) {
        // A bookmark whose id is already present is left as stored; replace overwrites it.
        if (!contains(item)) {
            items.put(item.getId(), item.copy());
        }
    }

    public void replace(Bookmark item) {
        if (contains(item)) {
            // Removing before adding moves the item to the end of the insertion order and stores a
            // fresh copy; an id not yet cached is not added.
            remove(item);
            add(item);
        }
    }

    public void setIcon(long id, Bitmap icon) {
        Bookmark item = items.get(id);
        if (item != null) {
            item.setBitmap(icon);
        }
    }

    public void removeById(long id) {
        items.remove(id);
    }

    public void remove(Bookmark item) {
        removeById(item.getId());
    }
}
