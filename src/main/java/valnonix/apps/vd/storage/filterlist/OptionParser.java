package valnonix.apps.vd.storage.filterlist;

import android.support.v4.util.Pair;

import java.util.List;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.filter.FilterOptions;

public class OptionParser {

    private static final String tag = "OptionParser";
    private DomainParser domainParser;


    public OptionParser(final DomainParser domainParser) {
        this.domainParser = domainParser;
    }

    /**
     * Uses the last '$' so a '$' earlier in the pattern does not count as the options start.
     */
    public int findOptionsStart(final String line) {
        int optionsStartIndex = line.lastIndexOf('$');

        // we have no options
        if (optionsStartIndex == -1) {
            return -1;
        } else {
            // A '/' after the '$' means the '$' sits inside a regex or path, so the line is
            // treated as having no options.
            int separator = line.indexOf('/', optionsStartIndex + 1);

            // the $-sign is nested within a regular expression or element hide filter
            if (separator != -1)
                return -1;
            else
                return optionsStartIndex;
        }
    }

    public FilterOptions parseOptions(final String line, int startIndex) {
        // Accepts an index either at the '$' or just past it.
        if (line.charAt(startIndex) == '$')
            startIndex += 1;

        FilterOptions options = new FilterOptions();

        while (true) {
            int endIndex = findOptionEnd(line, startIndex);

            // no options left, we're done
            if (endIndex == -1) {
                break;
            }

            boolean negate = false;

            // A '~' prefix negates only the option that follows it.
            if (line.charAt(startIndex) == '~') {
                negate = true;
                startIndex++;
            }

            // Returning null instead of partial options makes the caller drop the whole filter.
            if (!applyOption(line, startIndex, endIndex, options, negate)) {
                // option was detected as invalid, abort (message already logged)
                options = null;
                break;
            }

            // Skips the comma; at end of line startIndex becomes line.length(), and findOptionEnd
            // then ends the loop.
            if (endIndex != line.length() && line.charAt(endIndex) == ',')
                startIndex = endIndex + 1;
            else
                startIndex = endIndex;
        }

        return options;
    }

    private boolean applyOption(final String line, final int startIndex, final int endIndex,
                                final FilterOptions options, final boolean negate) {

        if (optionMatches("script", line, startIndex)) {
            if (negate)
                options.setNotScript();
            else
                options.setScript();
        } else if (optionMatches("image", line, startIndex)) {
            if (negate)
                options.setNotImage();
            else
                options.setImage();
        } else if (optionMatches("stylesheet", line, startIndex)) {
            if (negate)
                options.setNotStylesheet();
            else
                options.setStylesheet();
        } else if (optionMatches("object", line, startIndex)) {
            if (negate)
                options.setNotObject();
            else
                options.setObject();
        } else if (optionMatches("object-subrequest", line, startIndex)) {
            if (negate)
                options.setNotObjectSubrequest();
            else
                options.setObjectSubrequest();
        } else if (optionMatches("document", line, startIndex)) {
            if (negate)
                options.setNotDocument();
            else
                options.setDocument();
        } else if (optionMatches("subdocument", line, startIndex)) {
            if (negate)
                options.setNotSubdocument();
            else
                options.setSubdocument();
        } else if (optionMatches("xmlhttprequest", line, startIndex)) {
            if (negate)
                options.setNotXmlHttpRequest();
            else
                options.setXmlHttpRequest();
        } else if (optionMatches("popup", line, startIndex)) {
            if (negate)
                options.setNotPopup();
            else
                options.setPopup();
        } else if (optionMatches("other", line, startIndex)) {
            if (negate)
                options.setNotOther();
            else
                options.setOther();
        } else if (optionMatches("domain=", line, startIndex)) {
            // 7 is the length of "domain="; the domain list runs from there to the option end. A
            // '~' before "domain=" is consumed but not used.
            applyDomains(line, startIndex + 7, endIndex, options);
        } else if (optionMatches("third-party", line, startIndex)) {
            if (negate)
                options.setNotThirdParty();
            else
                options.setThirdParty();
        } else if (optionMatches("ping", line, startIndex)) {
            // These options have no negated setter, so a negated form rejects the whole filter.
            if (negate) {
                Logger.info(tag, "Discarding filter with anti ping option: " + line);
                return false;
            } else
                options.setPing();
        } else if (optionMatches("websocket", line, startIndex)) {
            if (negate) {
                Logger.info(tag, "Discarding filter with anti websocket option: " + line);
                return false;
            } else
                options.setWebsocket();
        } else if (optionMatches("webrtc", line, startIndex)) {
            if (negate) {
                Logger.info(tag, "Discarding filter with anti webwtc option: " + line);
                return false;
            } else
                options.setWebrtc();
        } else if (optionMatches("elemhide", line, startIndex)) {
            if (negate)
                options.setNotElemhide();
            else
                options.setElemhide();
        } else if (optionMatches("generichide", line, startIndex)) {
            if (negate) {
                Logger.info(tag, "Discarding filter with anti generichide option: " + line);
                return false;
            } else
                options.setGenerichide();
        } else if (optionMatches("genericblock", line, startIndex)) {
            if (negate) {
                Logger.info(tag, "Discarding filter with anti genericblock option: " + line);
                return false;
            } else
                options.setGenericblock();
        } else {
            Logger.info(tag, "Discarding filter with unknown option: " + line);
            return false;
        }

        return true;
    }

    private void applyDomains(final String line, final int startIndex, final int endIndex,
                              final FilterOptions options) {

        // With "domain=a.com|~b.com" the substring handed to the domain parser is "a.com|~b.com".
        final String domainString = line.substring(startIndex, endIndex).trim();
        final Pair<List<String>, List<String>> pair = domainParser.parseDomains(domainString);
        options.setIncludedDomains(pair.first);
        options.setExcludedDomains(pair.second);
    }

    /**
     * Finds the index where the option that starts at startIndex ends. Options are delimited by comma characters.
     *
     * @return the end index (exclusive) of the option, or -1 if startIndex >= line.length
     */
    private int findOptionEnd(final String line, final int startIndex) {
        if (startIndex >= line.length())
            return -1;

        int optionEnd = line.indexOf(',', startIndex);

        if (optionEnd == -1)
            return line.length();
        else
            return optionEnd;
    }

    /**
     * Checks if the given option matches the given string, at the given start index. An option may not be a prefix of
     * another unknown option for which it would also return true, which is why we need to check for that here.
     *
     * @param option option to check if the string contains it, must be all lowercase
     * @param line   line to match the option on
     * @param start  index from which to start looking at the line
     * @return true if the option matches at the given position
     */
    private boolean optionMatches(final String option, final String line, final int start) {
        if (!line.startsWith(option, start))
            return false;

        // The option reaches the end of the line, so nothing follows that could extend it.
        if (option.length() + start >= line.length())
            return true;

        // Options ending in '=' take a value, so any character may follow them; others must end at
        // a comma.
        return line.charAt(start + option.length()) == ','
                || (option.charAt(option.length() - 1) == '=');
    }
}
