/*
 * Holds one ad-block list subscription: its store id, name, source address, attribution, and the
 * time fields that decide when it must be fetched again. isExpired compares the last update plus
 * the time to live with the clock, both in seconds. The stored list text is looked up on disk by
 * name, not by address. Identity comes from the id alone.
 */
package valnonix.apps.vd.adblock;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.storage.cache.FilterCache;

public class FilterSubscription {
    /**
     * -1 marks a record that has not yet been given a store id.
     */
    private long id = -1;
    private String name;
    private String attribution;
    private String url;
    private long lastUpdateTime;
    private long ttl;

    public FilterSubscription(String name, String url) {
        // A new subscription starts without an id and with no attribution; its name also keys the
        // cached text.
        this(-1L, name, "", url);
    }

    public FilterSubscription(long recordId, String name, String attribution, String url) {
        // Default time to live: four days, in seconds
        this(recordId, name, attribution, url, 0, 345600L);
    }

    /**
     * lastUpdateTime and ttl are in seconds. With the default lastUpdateTime of 0 the record
     * already counts as expired until touchLastUpdateTime is called.
     */
    public FilterSubscription(long recordId, String name, String attribution, String url, long lastUpdateTime, long ttl) {
        this.id = recordId;
        this.name = name;
        this.attribution = attribution;
        this.url = url;
        this.lastUpdateTime = lastUpdateTime;
        this.ttl = ttl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void touchLastUpdateTime() {
        this.lastUpdateTime = currentTimeSeconds();
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getTtl() {
        return ttl;
    }

    public boolean hasAttribution() {
        return attribution != null && !attribution.isEmpty();
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttribution(String value) {
        attribution = value;
    }

    public long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    public boolean isExpired() {
        // For example, a list updated at 1000 with the default ttl is expired from 346600 on,
        // since the bound is inclusive.
        return (lastUpdateTime + ttl) <= currentTimeSeconds();
    }

    /**
     * Both this lookup and getCachedText use a new FilterCache keyed by the list's name.
     */
    public boolean existsOnDisk() {
        return new FilterCache().hasFilter(name);
    }

    public String getCachedText() {
        return new FilterCache().loadFilter(name);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        FilterSubscription item = (FilterSubscription) object;
        // Only ids are compared, so two records still at -1 count as equal whatever their
        // addresses.
        return ObjectUtils.equal(id, item.id);
    }

    @Override
    public int hashCode() {
        // The long id is narrowed to int; equal ids still give equal hashes, as equals requires.
        return (int) id;
    }
}
