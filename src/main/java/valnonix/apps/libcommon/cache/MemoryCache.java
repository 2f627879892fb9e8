/*
 * Unbounded key-value store in which every method locks on the cache instance. Entries can be
 * added and looked up but are never removed or evicted.
 */
package valnonix.apps.libcommon.cache;

import java.util.HashMap;
import java.util.Map;

public class MemoryCache<KeyType, DrawableType> {

    private Map<KeyType, DrawableType> map = new HashMap<KeyType, DrawableType>();

    public synchronized void put(KeyType key, DrawableType value) {
        map.put(key, value);
    }

    public synchronized DrawableType get(KeyType key) {
        return map.get(key);
    }

    public synchronized boolean contains(KeyType key) {
        return map.containsKey(key);
    }

}
