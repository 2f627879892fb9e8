/*
 * Represents one token-pattern filter rule with no regex and no exception flag, and decides
 * whether a request URL matches it. The public constructor derives a character fingerprint from
 * the tokens. matches first checks the request against the options, then uses the fingerprint as a
 * cheap subset test before RuleMatcher runs over the tokens and anchor. write and read put the
 * tokens, fingerprint, anchor and options on the stream in one fixed order, so the two must change
 * together.
 */
package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.adblock.engine.serialization.Persistable;
import valnonix.apps.vd.adblock.engine.serialization.Serializer;

public class AnchorRule implements Persistable {

    private List<PatternToken> data;

    private AnchorType anchor;

    private FingerPrint fingerPrint;

    private FilterOptions options;

    public AnchorRule(List<PatternToken> data, AnchorType anchorType, FilterOptions options) {
		this(data, new FingerPrint(data), anchorType, options);
	}

    private AnchorRule(List<PatternToken> data, FingerPrint fingerPrint, AnchorType anchor, FilterOptions options) {
        this.data = data;
        this.fingerPrint = fingerPrint;
        this.anchor = anchor;
        this.options = options;
    }

    /**
     * The fingerPrint argument is the URL's own fingerprint, built by the caller, not this rule's.
     * Options are checked first, so a rejected request type never reaches token matching.
     */
    public boolean matches(String url, String domain, FingerPrint fingerPrint, RequestOptions reqOptions) {
        if (!options.matches(reqOptions, domain)) {
            return false;
        }
        if (!matchesData(url, fingerPrint)) {
            return false;
        }
        return true;
    }

    public long getOptionsMask() {
        return options.getMask();
    }

    @Override
    public String toString() {
        return "matchData: " + data + ", matchAnchor: " + anchor + ", matchFingerPrint: " + fingerPrint + ", options: " + options;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AnchorRule other = (AnchorRule) o;
        if (!ObjectUtils.equal(data, other.data)) return false;
        if (!ObjectUtils.equal(fingerPrint, other.fingerPrint)) return false;
        if (!ObjectUtils.equal(anchor, other.anchor)) return false;
        if (!ObjectUtils.equal(options, other.options)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the fingerprint, which equal rules always share, so this agrees with equals;
        // rules built from the same characters land in one bucket.
        return ObjectUtils.hash(fingerPrint);
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        Serializer.writeTokens(out, data);
        fingerPrint.write(out);
        anchor.write(out);
        options.write(out);
    }

    /**
     * Goes through the private constructor so the stored fingerprint is kept as read rather than
     * rebuilt from the tokens.
     */
    public static AnchorRule read(DataInputStream in) throws IOException {
        return new AnchorRule(
                Serializer.readTokens(in), FingerPrint.read(in), AnchorType.read(in), FilterOptions.read(in)
        );
    }

    private boolean matchesData(String itemData, FingerPrint itemFingerPrint) {
        return itemFingerPrint.contains(fingerPrint) && RuleMatcher.matches(data, anchor, itemData);
    }

}
