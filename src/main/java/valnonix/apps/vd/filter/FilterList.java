/*
 * Collects the rules of one filter list while it is parsed, and writes the whole list to, or reads
 * it back from, the binary filter store. FilterSet keys lists by name and takes the URL rules and
 * hiding filters from the getters. The anchor rules stay inside and are used only by getFlags to
 * find a page's page-level bits.
 */
package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import valnonix.apps.vd.adblock.engine.serialization.Persistable;

/**
 * One parsed filter list: its metadata ("! Title:" etc.), URL rules, page-level "@@" rules and
 * element hiding rules. The name is the url it was parsed from.
 */
public class FilterList implements Persistable {

    /**
     * FilterSet stores the list under this key, so a list parsed again from the same url replaces
     * the old one.
     */
    private String name;
    private boolean valid;
    /**
     * Set by startParsing and cleared by finishParsing; write does not write it, so a list read
     * back always has it false.
     */
    private boolean parsing;

    private String title;
    private String homepage;
    private long expires;
    private String redirect;
    private String checksum;
    private long version;

    private List<FilterRule> rules = new ArrayList<FilterRule>();
    private List<AnchorRule> anchorRules = new ArrayList<AnchorRule>();
    private List<ElementHideFilter> elementHideFilters = new ArrayList<ElementHideFilter>();

    private FilterList(String name, boolean valid) {
        this.name = name;
        this.valid = valid;
    }

    public static FilterList create(String url) {
        return new FilterList(url, true);
    }

    /**
     * For text that is no filter list; it is not valid, so the stores drop it.
     */
    public static FilterList createEmpty(String url) {
        return new FilterList(url, false);
    }

    public void startParsing() {
        parsing = true;
    }

    public void finishParsing() {
        parsing = false;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * A list that names a "! Redirect:" has moved; its text here is not the list to use.
     */
    public boolean isRedirected() {
        return redirect != null && !redirect.isEmpty();
    }

    public String getName() {
        return name;
    }

    public void addRule(FilterRule rule) {
        rules.add(rule);
    }

    public void addAnchorRule(AnchorRule rule) {
        anchorRules.add(rule);
    }

    public void addElementHideFilter(ElementHideFilter filter) {
        elementHideFilters.add(filter);
    }

    public List<FilterRule> getRules() {
        return rules;
    }

    public List<ElementHideFilter> getElementHideFilters() {
        return elementHideFilters;
    }

    /**
     * The page-level bits (0x1000 document, 0x2000 elemhide, 0x4000 generichide,
     * 0x8000 genericblock) of the "@@" rules that match the page url.
     */
    public long getFlags(String url, String host) {
        // Only the url is lowered here; the host is passed on as given.
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        FingerPrint fingerPrint = new FingerPrint(lowerUrl);
        // Asks as a request of every white-list type, so rules for any of the page-level options
        // can match.
        RequestOptions options = new RequestOptions().withAllWhiteListTypes();
        long flags = 0;
        for (AnchorRule rule : anchorRules) {
            if (rule.matches(lowerUrl, host, fingerPrint, options)) {
                // Keeps only the page-level bits and ORs in every matching rule. A rule with mask
                // 0x1002 adds 0x1000, and a second rule with 0x2000 makes the result 0x3000.
                flags |= rule.getOptionsMask() & 0xF000;
            }
        }
        return flags;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    /**
     * @return seconds, 0 when the list names none
     */
    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public String getRedirect() {
        return redirect;
    }

    public void setRedirect(String redirect) {
        this.redirect = redirect;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        // The order here is the file format; read takes the same fields in the same order.
        out.writeUTF(name);
        out.writeBoolean(valid);
        writeNullable(out, title);
        writeNullable(out, homepage);
        out.writeLong(expires);
        writeNullable(out, redirect);
        writeNullable(out, checksum);
        out.writeLong(version);
        // Each rule group is written as an int count followed by that many rules.
        out.writeInt(rules.size());
        for (FilterRule rule : rules) {
            rule.write(out);
        }
        out.writeInt(anchorRules.size());
        for (AnchorRule rule : anchorRules) {
            rule.write(out);
        }
        out.writeInt(elementHideFilters.size());
        for (ElementHideFilter filter : elementHideFilters) {
            filter.write(out);
        }
    }

    public static FilterList read(DataInputStream in) throws IOException {
        // Java evaluates the arguments left to right, so the name is read before the valid flag,
        // as write put them.
        FilterList list = new FilterList(in.readUTF(), in.readBoolean());
        list.title = readNullable(in);
        list.homepage = readNullable(in);
        list.expires = in.readLong();
        list.redirect = readNullable(in);
        list.checksum = readNullable(in);
        list.version = in.readLong();
        // Counting down from the stored count reads exactly that many records.
        for (int i = readCount(in); i > 0; i--) {
            list.rules.add(FilterRule.read(in));
        }
        for (int i = readCount(in); i > 0; i--) {
            list.anchorRules.add(AnchorRule.read(in));
        }
        for (int i = readCount(in); i > 0; i--) {
            list.elementHideFilters.add(ElementHideFilter.read(in));
        }
        return list;
    }

    /**
     * A boolean prefix marks null, since writeUTF cannot write a null string.
     */
    private static void writeNullable(DataOutputStream out, String value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    private static String readNullable(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A negative count would read nothing at all in the loops above; failing here reports the
        // damaged data instead.
        if (count < 0) {
            throw new IOException("Bad count: " + count);
        }
        return count;
    }
}
