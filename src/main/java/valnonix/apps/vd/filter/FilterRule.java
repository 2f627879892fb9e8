/*
 * Holds one request filter rule, either blocking or an exception, and tests a request against it.
 * Each of three public constructors builds one kind: options only, a token pattern with an anchor
 * and derived fingerprint, or a compiled regex; the fields a kind does not use stay null. matches
 * always checks the options first, then the regex if present, otherwise the tokens, and a rule
 * with neither matches every request its options accept. write and read handle the possibly null
 * fields with nullable serializers, in one fixed field order.
 */
package valnonix.apps.vd.filter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.adblock.engine.serialization.Persistable;
import valnonix.apps.vd.adblock.engine.serialization.Serializer;

public class FilterRule implements Persistable {

    private static final String TAG = "FilterRule";

    private List<PatternToken> data;
    private AnchorType anchor;
    private FingerPrint fingerPrint;
    private Pattern regex;
    private FilterOptions options;
    /**
     * True for exception rules. Matching ignores it; callers read it through isException.
     */
    private boolean exception;

    private FilterRule(List<PatternToken> data, Pattern regex, FingerPrint fingerPrint, AnchorType anchor, FilterOptions options, boolean exception) {
        this.data = data;
        this.regex = regex;
        this.fingerPrint = fingerPrint;
        this.anchor = anchor;
        this.options = options;
        this.exception = exception;
    }

    public FilterRule(FilterOptions options, boolean exception) {
        this(null, null, null, null, options, exception);
    }

    public FilterRule(List<PatternToken> data, AnchorType anchorType, FilterOptions options, boolean exception) {
        this(data, null, new FingerPrint(data), anchorType, options, exception);
    }

    public FilterRule(Pattern regex, FilterOptions options, boolean exception) {
        this(null, regex, null, null, options, exception);
    }


    public boolean isException() {
        return exception;
    }

    public boolean matches(RequestInfo req) {
        if (!options.matches(req.options, req.domain)) {
            return false;
        }
        // The regex is checked before data; no public constructor sets both.
        if (regex != null) {
            return matchesUrl(req.url);
        } else if (data != null) {
            return matchesData(req.url, req.fingerPrint);
        }
        // This is an options-only rule from the two-argument constructor, so passing the options
        // check is the whole match.
        return true;
    }

    @Override
    public String toString() {
        return "matchData: " + data + ", matchAnchor: " + anchor + ", matchFingerPrint: " + fingerPrint +
                ", matchRegex: " + regex +
                ", options: " + options + ", isException: " + exception;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterRule other = (FilterRule) o;
        if (!ObjectUtils.equal(data, other.data)) return false;
        if (!ObjectUtils.equal(fingerPrint, other.fingerPrint)) return false;
        if (!ObjectUtils.equal(anchor, other.anchor)) return false;
        // Pattern does not override equals, so regexes are compared by pattern text and flags
        // rather than by identity.
        if (!isSameRegex(other.regex)) return false;
        if (!ObjectUtils.equal(options, other.options)) return false;
        if (!ObjectUtils.equal(exception, other.exception)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the pattern text rather than the Pattern object, so rules that are equal under
        // isSameRegex also hash alike.
        return ObjectUtils.hash(fingerPrint, regex == null ? null : regex.pattern());
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        Serializer.writeNullableTokens(out, data);
        Serializer.writePattern(out, regex);
        Serializer.writeFingerPrint(out, fingerPrint);
        Serializer.writeAnchor(out, anchor);
        options.write(out);
        out.writeBoolean(exception);
    }

    /**
     * Reads the fields in exactly the order write emits them. The private constructor keeps the
     * stored fingerprint instead of rebuilding it.
     */
    public static FilterRule read(DataInputStream in) throws IOException {
        return new FilterRule(
                Serializer.readNullableTokens(in),
                Serializer.readPattern(in),
                Serializer.readFingerPrint(in),
                Serializer.readAnchor(in),
                FilterOptions.read(in),
                in.readBoolean()
        );
    }

    private boolean isSameRegex(Pattern regex) {
        if (this.regex == null) {
            return (regex == null);
        }
        return (regex != null && this.regex.flags() == regex.flags() &&
                this.regex.pattern().equals(regex.pattern()));
    }

    private boolean matchesUrl(String url) {
        try {
            if (regex == null) {
                return false;
            }
            // A Matcher per call: the WebView's request threads match the same rule at once.
            // find() matches anywhere in the URL, not only the whole string.
            return regex.matcher(url).find();
        } catch (Exception e) {
            // Any failure, such as a null URL, is logged and treated as no match instead of
            // propagating to the request.
            Logger.error(TAG, "Exception while matching regex: " + regex.pattern() + " vs url: " + url, e);
            return false;
        }
    }


    /**
     * The fingerprint subset test runs first; if the URL lacks any character the tokens need,
     * RuleMatcher is skipped.
     */
    private boolean matchesData(String itemData, FingerPrint itemFingerPrint) {
        return itemFingerPrint.contains(fingerPrint) && RuleMatcher.matches(data, anchor, itemData);
    }
}
