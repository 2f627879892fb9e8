/*
 * Reads "! Key: value" comment lines of a filter list and copies the recognised values into the
 * FilterList. parseLine picks a handler by exact prefix. Title and checksum are stored trimmed.
 * Homepage and redirect also go through valueAfter for URL decoding and trailing-slash removal.
 * Expires is converted to seconds and version to a long. Unparsable expires or version values are
 * logged and leave the list unchanged, and unrecognised keys are ignored.
 */
package valnonix.apps.vd.storage.filterlist;

import java.util.StringTokenizer;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.uri.UrlCodec;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.filter.FilterList;

/**
 * Parses metadata lines from filter list. This is for example url of the filter list, filter list name, 'expires'
 * setting, etc.
 */
public class MetadataParser {

    private static final String tag = "MetadataParser";


    public boolean isMetadataLine(final String line) {
        // Every '!' line is a comment; only "! Key:" lines carry metadata.
        return line.startsWith("!");
    }

    /**
     * Prefixes are case-sensitive and need exactly one space after '!', so "!Title: x" or "!
     * title: x" sets nothing.
     */
    public void parseLine(String line, FilterList filterList) {
        // Trimming keeps prefix matching independent of how the caller prepared the line.
        line = line.trim();

        if (line.startsWith("! Title:")) {
            parseTitle(line, filterList);
        } else if (line.startsWith("! Homepage:")) {
            parseHomepage(line, filterList);
        } else if (line.startsWith("! Expires:")) {
            parseExpires(line, filterList);
        } else if (line.startsWith("! Redirect:")) {
            parseRedirect(line, filterList);
        } else if (line.startsWith("! Checksum:")) {
            parseChecksum(line, filterList);
        } else if (line.startsWith("! Version:")) {
            parseVersion(line, filterList);
        }
    }

    private void parseTitle(String line, FilterList filterList) {
        String name = line.substring("! Title:".length()).trim();
        filterList.setTitle(name);
    }

    private void parseHomepage(String line, FilterList filterList) {
        String homepage = valueAfter(line, "! Homepage:");
        filterList.setHomepage(homepage);
    }

    private void parseExpires(String line, FilterList filterList) {
        String value = line.substring("! Expires:".length()).trim();

        // Only the first two space-separated tokens are used: "4 days (update frequency)" gives
        // time "4" and unit "days".
        StringTokenizer st = new StringTokenizer(value, " ");
        String time = null;
        String timeUnit = null;

        if (st.hasMoreTokens()) {
            time = st.nextToken();
        }

        if (st.hasMoreTokens()) {
            timeUnit = st.nextToken();
        }

        // A bare number such as "4" has no unit and is dropped without a warning.
        if (time == null || timeUnit == null) {
            // if less than two tokens, this is not a valid expires value
            return;
        }

        // Units are matched by prefix, so "hour", "hours", "day" and "days" all count; any other
        // unit is ignored without a warning.
        if (timeUnit.startsWith("hour") || timeUnit.startsWith("day")) {
            try {
                long in_secs;

                if (timeUnit.startsWith("hour")) {
                    in_secs = 60 * 60;
                } else { // "day"
                    in_secs = 60 * 60 * 24;
                }

                // For "4 days" this gives 86,400 * 4 = 345,600 seconds, and "12 hours" gives 3,600
                // * 12 = 43,200. A non-numeric count makes Long.valueOf throw, which the catch
                // below logs.
                long expires = in_secs * Long.valueOf(time);
                filterList.setExpires(expires);
            } catch (Exception e) {
                Logger.warn(tag, "Can't parse expires value in line: " + line);
            }
        }
    }

    private void parseRedirect(String line, FilterList filterList) {
        String redirect = valueAfter(line, "! Redirect:");
        filterList.setRedirect(redirect);
    }

    private void parseChecksum(String line, FilterList filterList) {
        // The checksum is kept as the raw trimmed text, without decoding.
        line = line.substring("! Checksum:".length()).trim();
        filterList.setChecksum(line);
    }

    private void parseVersion(final String line, final FilterList filterList) {
        try {
            String versionString = line.substring("! Version:".length()).trim();
            // "! Version: 42" sets version 42; anything Long.valueOf rejects, such as "1.2", is
            // logged and skipped.
            final long version = Long.valueOf(versionString);

            filterList.setVersion(version);
        } catch (Exception e) {
            Logger.warn(tag, "Can't parse version in line: " + line);
        }
    }

    /**
     * Used only for homepage and redirect values: the text after the prefix is trimmed, passed
     * through UrlCodec.decodeQuietly, then through UrlUtil.removeTrailingSlashes.
     */
    private String valueAfter(final String line, final String prefix) {
        final String urlString = line.substring(prefix.length()).trim();
        final String decodedUrlString = UrlCodec.decodeQuietly(urlString);
        return UrlUtil.removeTrailingSlashes(decodedUrlString);
    }
}
