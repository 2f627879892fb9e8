/*
 * Holds one browsing history item: a display name, its URL, the base domain derived from that URL
 * and a sort order number. The base domain is computed once at construction. There is no URL
 * setter, so the base domain stays in step with the url.
 */
package valnonix.apps.vd.history;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.libcommon.uri.DomainUtil;
import valnonix.apps.libcommon.uri.UrlUtil;

public class HistoryEntry {
    private String name;
    private String url;
    private String baseDomain;
    private int orderNumber;

    public HistoryEntry(String url) {
        // With only a URL given, the host from UrlUtil serves as the name.
        this(UrlUtil.getHost(url), url);
    }

    public HistoryEntry(String name, String url) {
        // The order number is -1 when not given.
        this(name, url, DomainUtil.getBaseDomain(url), -1);
    }

    public HistoryEntry(String name, String url, int orderNumber) {
        // Like the two-argument constructor, this one derives the base domain from the URL.
        this(name, url, DomainUtil.getBaseDomain(url), orderNumber);
    }

    private HistoryEntry(String name, String url, String baseDomain, int orderNumber) {
        this.name = name;
        this.url = url;
        this.baseDomain = baseDomain;
        this.orderNumber = orderNumber;
    }

    public HistoryEntry copy() {
        // The copy reuses the stored base domain instead of deriving it again.
        return new HistoryEntry(name, url, baseDomain, orderNumber);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        // The order number can change without affecting equality, so entries can be renumbered in
        // place.
        this.orderNumber = orderNumber;
    }

    public String getBaseDomain() {
        return baseDomain;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        HistoryEntry item = (HistoryEntry) object;
        // Only url counts for equality and hashing, and name and order number are ignored. hashCode needs
        // a non-null url.
        return ObjectUtils.equal(url, item.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

}
