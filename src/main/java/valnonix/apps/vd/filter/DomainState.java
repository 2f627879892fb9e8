/*
 * Caches four flags for the page currently loaded, gathered from a set of filter lists: document,
 * elemHide, genericBlock and genericHide. update recomputes them only when the page URL changes.
 * It resets all fields and then ORs together the flag bits each list reports for that URL and
 * host, and the has* accessors read the cached result. Every public method is synchronized on the
 * instance, so an update and a read never interleave, though two successive has* calls may
 * straddle an update.
 */
package valnonix.apps.vd.filter;

import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;

public class DomainState {

    private String domainUrl;
    private String domainHostName;
    private boolean document;
    private boolean elemHide;
    private boolean genericBlock;
    private boolean genericHide;

    public DomainState() {
        reset();
    }

    public synchronized boolean hasDocument() {
        return document;
    }

    public synchronized boolean hasElemHide() {
        return elemHide;
    }

    public synchronized boolean hasGenericBlock() {
        return genericBlock;
    }

    public synchronized boolean hasGenericHide() {
        return genericHide;
    }

    /**
     * The cache is keyed on the URL alone, so a repeat call with the same URL keeps the earlier
     * flags even if the domain or lists differ. After reset the URL is empty, so the first
     * non-empty URL always triggers a computation.
     */
    public synchronized void update(String url, String domain, List<FilterList> lists) {
        if (!domainUrl.equals(url)) {
            reset();
            domainUrl = url;
            domainHostName = domain;
            computeFlags(url, domain, lists);
        }
    }

    /**
     * The constructor also calls this, so domainUrl and domainHostName are never null and update
     * can call equals on domainUrl.
     */
    public synchronized void reset() {
        domainUrl = "";
        domainHostName = "";
        document = false;
        elemHide = false;
        genericBlock = false;
        genericHide = false;
    }

    @Override
    public synchronized String toString() {
        return "domainUrl: " + domainUrl + " - domainHostName: " + domainHostName + " - " + document + ", " + elemHide + ", " + genericBlock + ", " + genericHide;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainState other = (DomainState) o;
        if (!ObjectUtils.equal(domainUrl, other.domainUrl)) return false;
        if (!ObjectUtils.equal(domainHostName, other.domainHostName)) return false;
        if (!ObjectUtils.equal(document, other.document)) return false;
        if (!ObjectUtils.equal(elemHide, other.elemHide)) return false;
        if (!ObjectUtils.equal(genericBlock, other.genericBlock)) return false;
        if (!ObjectUtils.equal(genericHide, other.genericHide)) return false;

        return true;
    }

    @Override
    public synchronized int hashCode() {
        return ObjectUtils.hash(domainUrl, domainHostName, document, elemHide, genericBlock, genericHide);
    }

    // Collects flags from the lists, stopping early once all of 0xF000 is set
    private void computeFlags(String url, String hostName, List<FilterList> lists) {
        int count = 0;
        long flags = 0;
        // Lists are consulted in order and their bits ORed together; a list past the stopping
        // point is never asked.
        while (count < lists.size() && flags != 0xF000) {
            flags |= lists.get(count).getFlags(url, hostName);
            count++;
        }
        applyFlags(flags);
    }

    private void applyFlags(long flags) {
        // 0x1000 maps to document, 0x2000 to elemHide, 0x4000 to genericHide and 0x8000 to
        // genericBlock. For example, flags 0x5000 set document and genericHide.
        if ((flags & 0x1000) > 0) {
            document = true;
        }
        if ((flags & 0x2000) > 0) {
            elemHide = true;
        }
        if ((flags & 0x8000) > 0) {
            genericBlock = true;
        }
        if ((flags & 0x4000) > 0) {
            genericHide = true;
        }
    }

}
