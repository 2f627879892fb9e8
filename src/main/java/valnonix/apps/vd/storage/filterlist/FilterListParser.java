package valnonix.apps.vd.storage.filterlist;

import android.os.Build;
import android.support.v4.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.filter.AnchorRule;
import valnonix.apps.vd.filter.AnchorType;
import valnonix.apps.vd.filter.ElementHideFilter;
import valnonix.apps.vd.filter.FilterList;
import valnonix.apps.vd.filter.FilterOptions;
import valnonix.apps.vd.filter.FilterRule;
import valnonix.apps.vd.filter.PatternToken;

/**
 * Parses filter lists from String to FilterList object.
 */
public class FilterListParser {

    private static final String tag = "FilterListParser";

    /**
     * The option parser shares this domain parser with the element-hide parsing.
     */
    private MetadataParser metadataParser = new MetadataParser();
    private DomainParser domainParser = new DomainParser();
    private OptionParser optionParser = new OptionParser(domainParser);


    public FilterListParser() {
    }

    /**
     * Reads the content in filterListString line by line and turns it into a FilterList
     */
    public FilterList parse(String url, String filterListString) {
        return parseLines(url, filterListString, 0);
    }

    public FilterList parseLines(String url, String filterListString, int flags) {
        BufferedReader br = new BufferedReader(new StringReader(filterListString));
        String line;

        // Return an empty FilterList if the first line of the input does not
        // start with the header tag
        line = readLine(br);

        // Input whose first line is not an Adblock Plus header gives an empty list rather than an
        // error.
        if (line == null || !isHeaderLine(line)) {
            return FilterList.createEmpty(url);
        }

        FilterList filterList = FilterList.create(url);
        filterList.startParsing();

        // Stops early once the list becomes invalid, or when it is redirected unless flag bit 1 is
        // set.
        while ((line = readLine(br)) != null && filterList.isValid() && !shouldStop(filterList, flags)) {
            parseLine(line, filterList);
        }

        // finishParsing runs even after an early stop.
        filterList.finishParsing();

        return filterList;
    }

    /**
     * Checks whether the given line is the header of a FilterList (e.g. "[Adblock ...]").
     */
    private boolean isHeaderLine(final String line) {
        return line.startsWith("[Adblock Plus");
    }

    private boolean shouldStop(final FilterList filterList, final int flags) {
        // flag bit 1 disables the early stop
        if ((flags & 1) > 0) {
            return false;
        }

        return filterList.isRedirected();
    }

    /**
     * Parses a line from a filter list and adds it to the end of filterList
     */
    private void parseLine(String line, FilterList filterList) {
        // Lines arrive already trimmed by readLine.
        if (line.isEmpty()) {
            // empty line
            return;
        } else if (metadataParser.isMetadataLine(line)) {
            // metadata line (url, name, time-to-live etc.)
            metadataParser.parseLine(line, filterList);
        } else if (line.contains("#?#")) {
            // line contains advanced ElementHide filter, skipped
            return;
        } else if (line.contains("#@#")) {
            // line contains ElementHide filter whitelist rule
            parseElementHide(line, filterList, true);
        } else if (line.contains("##")) {
            // line contains ElementHide filter
            parseElementHide(line, filterList, false);
        } else {
            // line contains URL filter
            parseUrlFilter(line, filterList);
        }
    }

    private void parseUrlFilter(String line, FilterList filterList) {
        int optionsIndex = optionParser.findOptionsStart(line);
        int endIndex = line.length();

        FilterOptions options = new FilterOptions();
        int pos = 0;
        boolean isWhitelist = false;

        // check if the filter is an exclusion rule
        if (line.startsWith("@@", pos)) {
            isWhitelist = true;
            pos = 2;
        }

        // check if the filter has options
        if (optionsIndex != -1) {
            // optionsIndex + 1 skips the '$'.
            options = optionParser.parseOptions(line, optionsIndex + 1);

            // abort if we found that the options were invalid
            if (options == null)
                return;

            endIndex = optionsIndex;
        }

        // the line has options only
        if (optionsIndex == pos) {
            filterList.addRule(new FilterRule(options, isWhitelist));
            return;
        }

        AnchorType anchor = AnchorType.NoAnchoring;

        // check if the line is a raw regular expression
        if (isRegexLiteral(line, pos, endIndex)) {
            Pattern regex = compileRegex(line, pos, endIndex);

            if (regex != null) {
                filterList.addRule(new FilterRule(regex, options, isWhitelist));
            }

            return;
        }

        // a bare "@@" has no pattern
        if (pos >= endIndex)
            return;

        // check if we need to anchor (left bar)
        if (line.startsWith("||", pos)) {
            anchor = AnchorType.DomainAnchored;
            pos = pos + 2;
        } else if (line.charAt(pos) == '|') {
            anchor = AnchorType.LeftAnchored;
            pos += 1;
        }

        // a bare "|" or "||" has no pattern
        if (pos >= endIndex)
            return;

        // check if we need to anchor right bar
        if (line.charAt(endIndex - 1) == '|') {
            if (anchor == AnchorType.LeftAnchored)
                anchor = AnchorType.LeftRightAnchored;
            else if (anchor == AnchorType.DomainAnchored)
                anchor = AnchorType.DomainRightAnchored;
            else
                anchor = AnchorType.RightAnchored;

            endIndex -= 1;
        }

        // add rule to filter list
        if (isWhitelist && options.isPageLevel()) {
            final String patternString = line.substring(pos, endIndex).trim();
            filterList.addAnchorRule(new AnchorRule(parseTokens(patternString), anchor, options));
        } else {
            final String patternString = line.substring(pos, endIndex).trim();
            filterList.addRule(new FilterRule(parseTokens(patternString), anchor, options, isWhitelist));
        }
    }

    /**
     * Tries to parse a regex pattern from the given line.
     *
     * @return the parsed regex pattern, or null in case of bad regex
     */
    private Pattern compileRegex(final String line, int startIndex, int endIndex) {
        try {
            if (line.charAt(startIndex) == '/') ++startIndex;

            if (line.charAt(endIndex - 1) == '/') --endIndex;

            // A lone "//" leaves nothing to compile and is dropped.
            if (startIndex >= endIndex) return null;

            // Both slashes are stripped: "/ads\d+/" compiles the regex "ads\d+". Filters match
            // regardless of case.
            return Pattern.compile(line.substring(startIndex, endIndex), Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            // bad regex: the filter is discarded
            Logger.info(tag, "Discarding filter with bad regex: " + line);

            return null;
        }
    }

    /**
     * Determines if the line is a raw regular expression.
     *
     * @param line       input line to inspect
     * @param startIndex start index of the expression.
     * @param endIndex   end index
     * @return true if the line (specified part) is a regex
     */
    private boolean isRegexLiteral(final String line, final int startIndex, final int endIndex) {
        // A single "/" is not a regex; at least two characters are needed for both delimiters.
        if (endIndex - startIndex < 2)
            return false;

        return (line.charAt(startIndex) == '/') && (line.charAt(endIndex - 1) == '/');
    }

    /**
     * Splits urlPatternString into parts at the asterisks, and creates a PatternToken for each of the parts.
     */
    private List<PatternToken> parseTokens(String urlPatternString) {
        // StringTokenizer already skips empty runs, so "a**b" gives tokens "a" and "b"; a pattern
        // made only of asterisks gives an empty list.
        StringTokenizer st = new StringTokenizer(urlPatternString, "*");
        ArrayList<PatternToken> tokens = new ArrayList<>(st.countTokens());

        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            // skip empty tokens
            if (!token.isEmpty()) {
                tokens.add(new PatternToken(token));
            }
        }

        tokens.trimToSize();
        return tokens;
    }

    /**
     * Parses the tag or class selector of the ElementHide filter, and determines the url that the ElementHide filter
     * should apply to.
     */
    private void parseElementHide(String line, FilterList filterList, boolean exception) {
        // skipped below KitKat, except where SDK_INT is 0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT > 0) {
            return;
        }

        int splitIndex = line.indexOf(exception ? "#@#" : "##");
        // Skips the 3-char "#@#" or 2-char "##" marker; the rest is the CSS selector.
        String cssKeys = line.substring(splitIndex + (exception ? 3 : 2)).trim();
        // No domain prefix (e.g. "##.ad") means the filter applies everywhere, so an empty domain
        // string is parsed.
        String domainString = splitIndex > 0 ?
                line.substring(0, splitIndex).trim() :
                "";
        Pair<List<String>, List<String>> domainPair = domainParser.parseDomains(domainString);
        filterList.addElementHideFilter(new ElementHideFilter(cssKeys, domainPair.first, domainPair.second, exception));
    }

    private String readLine(final BufferedReader br) {
        try {
            String line = br.readLine();
            return line != null ?
                    line.trim() :
                    null;
        } catch (IOException e) {
            // A read error ends parsing just like end of input.
            return null;
        }
    }
}
