/*
 * Matches one element hiding selector against a page host, and writes itself to or reads itself
 * back from the binary filter store. FilterSet.rebuild sorts these filters into hiding rules and
 * exceptions by isException, and drops duplicates through equals and hashCode.
 */
package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.adblock.engine.serialization.Persistable;

/**
 * A "##" rule (or a "#@#" exception) with the domains it applies to; without included domains it
 * is generic and applies everywhere but the excluded ones.
 */
public class ElementHideFilter implements Persistable {

    private String selector;
    private List<String> includedDomains;
    private List<String> excludedDomains;
    private boolean exception;

    public ElementHideFilter(String cssSelector, List<String> includedDomains, List<String> excludedDomains, boolean exception) {
        this.selector = cssSelector;
        this.includedDomains = includedDomains;
        this.excludedDomains = excludedDomains;
        this.exception = exception;
    }

    public String getSelector() {
        return selector;
    }

    public boolean isException() {
        return exception;
    }

    public boolean isGeneric() {
        return includedDomains.isEmpty();
    }

    /**
     * Domains match the host itself and its subdomains.
     */
    public boolean matchesHost(String host) {
        if (FilterOptions.matchesDomain(excludedDomains, host)) {
            return false;
        }
        return isGeneric() || FilterOptions.matchesDomain(includedDomains, host);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The field order here must match the argument order in read.
        out.writeUTF(selector);
        FilterOptions.writeStrings(out, includedDomains);
        FilterOptions.writeStrings(out, excludedDomains);
        out.writeBoolean(exception);
    }

    public static ElementHideFilter read(DataInputStream in) throws IOException {
        // Java evaluates the arguments left to right, so the four values are read in the order
        // write put them.
        return new ElementHideFilter(in.readUTF(), FilterOptions.readStrings(in), FilterOptions.readStrings(in), in.readBoolean());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ElementHideFilter that = (ElementHideFilter) o;
        // Compares the same four fields that hashCode uses, which keeps equal filters together
        // when FilterSet merges lists.
        return exception == that.exception && selector.equals(that.selector)
                && ObjectUtils.equal(includedDomains, that.includedDomains)
                && ObjectUtils.equal(excludedDomains, that.excludedDomains);
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(selector, includedDomains, excludedDomains, exception);
    }

    @Override
    public String toString() {
        return "selector: " + selector + ", domains: " + includedDomains + ", ~domains: " + excludedDomains + ", isException: " + exception;
    }
}
