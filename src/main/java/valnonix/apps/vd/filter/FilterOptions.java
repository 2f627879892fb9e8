/*
 * Holds the options parsed from one rule and decides whether a request fits them. Types are kept
 * as two bit masks, included and excluded, which the set and setNot methods fill; party is a
 * three-way int, and domains are two lists. matches checks the types, then the party, then the
 * page host. write and read keep these values in the binary filter store in one fixed order.
 */
package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * Rule-side options: the "$" part of a rule. Type bits as in RequestOptions: 0x01 script,
 * 0x02 image, 0x04 stylesheet, 0x08 object, 0x10 object-subrequest, 0x20 subdocument,
 * 0x40 xmlhttprequest, 0x80 popup, 0x100 other, 0x200 ping, 0x400 websocket, 0x800 webrtc, and
 * the page-level bits 0x1000 document, 0x2000 elemhide, 0x4000 generichide, 0x8000 genericblock.
 */
public class FilterOptions {

    /**
     * The four page-level bits, 0x1000 to 0x8000, taken together.
     */
    private static final long PAGE_LEVEL = 0xF000;
    /**
     * A rule without types matches every resource type but popup.
     */
    private static final long DEFAULT_TYPES = 0x0FFF & ~0x80;

    /**
     * 0 means the rule named no types; matches then uses DEFAULT_TYPES in its place.
     */
    private long includedTypes = 0;
    private long excludedTypes = 0;
    /**
     * 1: third-party requests only, -1: first-party only, 0: both.
     */
    private int thirdParty = 0;
    private List<String> includedDomains = new ArrayList<String>();
    private List<String> excludedDomains = new ArrayList<String>();

    public FilterOptions() {
    }

    /**
     * The request's types, its party and the page host must all fit. A request without types
     * passes the type check; a page-level request (white-list types) needs one of its bits here.
     * pageHost is in lower case.
     */
    public boolean matches(RequestOptions req, String pageHost) {
        // A page-level request checks only the included bits; excluded types play no part in this
        // branch.
        if (req.getWhiteListType() != 0) {
            if ((includedTypes & req.getWhiteListType()) == 0) return false;
        } else if (!req.isEmpty()) {
            // Example: a rule with only ~script has includedTypes 0 and excludedTypes 0x01, giving
            // 0x0F7F & ~0x01 = 0x0F7E. An image request (0x02) then passes and a script request
            // (0x01) fails.
            long types = (includedTypes == 0 ? DEFAULT_TYPES : includedTypes) & ~excludedTypes;
            if ((req.getResourceTypes() & types) == 0) return false;
        }
        if (thirdParty == 1 && !req.isThirdParty()) return false;
        if (thirdParty == -1 && req.isThirdParty()) return false;

        // A null page host becomes empty, which no non-empty domain matches. Rules with included
        // domains then fail, while generic ones still apply.
        String host = pageHost == null ? "" : pageHost;
        // Excluded domains are checked before included ones, so an exclusion wins over an
        // inclusion.
        if (matchesDomain(excludedDomains, host)) return false;
        if (includedDomains.isEmpty()) {
            // A rule without included domains is generic and is refused when the request asks for
            // generic filters to be disabled.
            return !req.isDisableGenericFilters();
        }
        return matchesDomain(includedDomains, host);
    }

    /**
     * True when host is one of the domains or a subdomain of one.
     */
    static boolean matchesDomain(List<String> domains, String host) {
        for (String domain : domains) {
            // Matches whole labels only. For domain example.com, the hosts example.com and
            // ads.example.com match, while badexample.com fails because the char before the suffix
            // is 'd', not '.'. The comparison is case-sensitive.
            if (host.endsWith(domain) && (host.length() == domain.length()
                    || host.charAt(host.length() - domain.length() - 1) == '.')) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only the included types; the excluded bits are not part of the mask.
     */
    public long getMask() {
        return includedTypes;
    }

    public boolean isPageLevel() {
        return (includedTypes & PAGE_LEVEL) != 0;
    }

    public void setIncludedDomains(List<String> domains) {
        includedDomains = domains;
    }

    public void setExcludedDomains(List<String> domains) {
        excludedDomains = domains;
    }

    public void setScript() { includedTypes |= 0x01; }
    public void setNotScript() { excludedTypes |= 0x01; }
    public void setImage() { includedTypes |= 0x02; }
    public void setNotImage() { excludedTypes |= 0x02; }
    public void setStylesheet() { includedTypes |= 0x04; }
    public void setNotStylesheet() { excludedTypes |= 0x04; }
    public void setObject() { includedTypes |= 0x08; }
    public void setNotObject() { excludedTypes |= 0x08; }
    public void setObjectSubrequest() { includedTypes |= 0x10; }
    public void setNotObjectSubrequest() { excludedTypes |= 0x10; }
    public void setSubdocument() { includedTypes |= 0x20; }
    public void setNotSubdocument() { excludedTypes |= 0x20; }
    public void setXmlHttpRequest() { includedTypes |= 0x40; }
    public void setNotXmlHttpRequest() { excludedTypes |= 0x40; }
    public void setPopup() { includedTypes |= 0x80; }
    public void setNotPopup() { excludedTypes |= 0x80; }
    public void setOther() { includedTypes |= 0x100; }
    public void setNotOther() { excludedTypes |= 0x100; }
    /**
     * Ping, websocket, webrtc, generichide and genericblock have no setNot method here, so those
     * types can only be included.
     */
    public void setPing() { includedTypes |= 0x200; }
    public void setWebsocket() { includedTypes |= 0x400; }
    public void setWebrtc() { includedTypes |= 0x800; }
    public void setDocument() { includedTypes |= 0x1000; }
    public void setNotDocument() { excludedTypes |= 0x1000; }
    public void setElemhide() { includedTypes |= 0x2000; }
    public void setNotElemhide() { excludedTypes |= 0x2000; }
    public void setGenerichide() { includedTypes |= 0x4000; }
    public void setGenericblock() { includedTypes |= 0x8000; }
    /**
     * The two third-party setters overwrite each other, so the last one called decides.
     */
    public void setThirdParty() { thirdParty = 1; }
    public void setNotThirdParty() { thirdParty = -1; }

    public void write(DataOutputStream out) throws IOException {
        out.writeLong(includedTypes);
        out.writeLong(excludedTypes);
        // writeByte keeps the low 8 bits and readByte sign-extends, so -1, 0 and 1 come back
        // unchanged.
        out.writeByte(thirdParty);
        writeStrings(out, includedDomains);
        writeStrings(out, excludedDomains);
    }

    public static FilterOptions read(DataInputStream in) throws IOException {
        FilterOptions options = new FilterOptions();
        options.includedTypes = in.readLong();
        options.excludedTypes = in.readLong();
        options.thirdParty = in.readByte();
        options.includedDomains = readStrings(in);
        options.excludedDomains = readStrings(in);
        return options;
    }

    static void writeStrings(DataOutputStream out, List<String> strings) throws IOException {
        out.writeInt(strings.size());
        for (String s : strings) {
            out.writeUTF(s);
        }
    }

    static List<String> readStrings(DataInputStream in) throws IOException {
        int size = in.readInt();
        // A negative size means the data is damaged; it is refused instead of giving an empty
        // list.
        if (size < 0) {
            throw new IOException("Bad list size: " + size);
        }
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            strings.add(in.readUTF());
        }
        return strings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterOptions that = (FilterOptions) o;
        // Compares the same five fields that hashCode uses, so equal options hash alike.
        return includedTypes == that.includedTypes && excludedTypes == that.excludedTypes
                && thirdParty == that.thirdParty
                && ObjectUtils.equal(includedDomains, that.includedDomains)
                && ObjectUtils.equal(excludedDomains, that.excludedDomains);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(includedTypes, excludedTypes, thirdParty, includedDomains, excludedDomains);
    }

    @Override
    public String toString() {
        return "included: " + includedTypes + ", excluded: " + excludedTypes + ", thirdParty: " + thirdParty
                + ", domains: " + includedDomains + ", ~domains: " + excludedDomains;
    }
}
