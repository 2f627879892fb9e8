package valnonix.apps.vd.filter;

import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * Caches four per-page flags taken from bits 0x1000-0x8000 of the filter lists. They are
 * recomputed only when the URL changes. All public access is synchronized.
 */
public class DomainState {

    private String domainUrl;
    private String domainHostName;
    private boolean flag12;
    private boolean flag13;
    private boolean flag15;
    private boolean flag14;

    /**
     * Starting from empty strings means the first update with any non-empty URL computes flags. An
     * empty URL never triggers a computation.
     */
    public DomainState() {
        reset();
    }

    public synchronized boolean getFlag12() {
        return flag12;
    }

    public synchronized boolean getFlag13() {
        return flag13;
    }

    public synchronized boolean getFlag15() {
        return flag15;
    }

    public synchronized boolean getFlag14() {
        return flag14;
    }

    public synchronized void update(String url, String domain, List<FilterList> lists) {
        // When the URL is unchanged nothing is recomputed, even if the lists or the domain differ.
        if (!domainUrl.equals(url)) {
            reset();
            domainUrl = url;
            domainHostName = domain;
            computeFlags(url, domain, lists);
        }
    }

    public synchronized void reset() {
        domainUrl = "";
        domainHostName = "";
        flag12 = false;
        flag13 = false;
        flag15 = false;
        flag14 = false;
    }

    @Override
    public synchronized String toString() {
        return "domainUrl: " + domainUrl + " - domainHostName: " + domainHostName + " - " + flag12 + ", " + flag13 + ", " + flag15 + ", " + flag14;
    }

    @Override
    public synchronized boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DomainState other = (DomainState) o;
        if (!ObjectUtils.equal(domainUrl, other.domainUrl)) return false;
        if (!ObjectUtils.equal(domainHostName, other.domainHostName)) return false;
        if (!ObjectUtils.equal(flag12, other.flag12)) return false;
        if (!ObjectUtils.equal(flag13, other.flag13)) return false;
        if (!ObjectUtils.equal(flag15, other.flag15)) return false;
        if (!ObjectUtils.equal(flag14, other.flag14)) return false;

        return true;
    }

    @Override
    public synchronized int hashCode() {
        return ObjectUtils.hash(domainUrl, domainHostName, flag12, flag13, flag15, flag14);
    }

    // Collects flags from the lists, stopping early once all of 0xF000 is set
    private void computeFlags(String url, String hostName, List<FilterList> lists) {
        int count = 0;
        long flags = 0;
        // Stops early once all four bits are set, since later lists can add nothing more.
        while (count < lists.size() && flags != 0xF000) {
            flags |= lists.get(count).getFlags(url, hostName);
            count++;
        }
        applyFlags(flags);
    }

    private void applyFlags(long flags) {
        // 0x1000 maps to flag12, 0x2000 to flag13, 0x4000 to flag14 and 0x8000 to flag15. For
        // example, flags 0x5000 set flag12 and flag14.
        if ((flags & 0x1000) > 0) {
            flag12 = true;
        }
        if ((flags & 0x2000) > 0) {
            flag13 = true;
        }
        if ((flags & 0x8000) > 0) {
            flag15 = true;
        }
        if ((flags & 0x4000) > 0) {
            flag14 = true;
        }
    }

}
