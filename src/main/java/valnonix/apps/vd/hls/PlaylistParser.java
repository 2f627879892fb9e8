package valnonix.apps.vd.hls;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.vd.hls.media.Playlist;
import valnonix.apps.vd.hls.media.PlaylistEntry;
import valnonix.apps.vd.hls.media.Resolution;
import valnonix.apps.vd.hls.media.StreamInfo;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.media.MediaSource;

/**
 * Reads an #EXTM3U text. Each #EXT-X-STREAM-INF with the URI line after it is a variant stream;
 * every other URI line is a segment, encrypted when the last #EXT-X-KEY before it has a METHOD
 * other than NONE. Variants make the playlist a master playlist (the list of qualities), segments
 * a media playlist; when both appear, the variants win. URIs are kept as written, relative ones
 * included.
 */
public class PlaylistParser {
    private static final String HEADER = "#EXTM3U";
    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String KEY = "#EXT-X-KEY:";

    private final InputStream input;
    private final PlaylistFormat format;
    private final Encoding encoding;

    /**
     * Every ParserOptions value parses leniently, as ParserOptions.DEFAULT tells.
     */
    public PlaylistParser(InputStream input, PlaylistFormat format, Encoding encoding, ParserOptions options) {
        this.input = input;
        this.format = format;
        this.encoding = encoding;
    }

    /**
     * Throws ParseException for a text without the #EXTM3U header or with neither variants nor
     * segments. The stream is read to its end but not closed.
     */
    public Playlist parse() throws IOException, ParseException {
        // The reader is never closed, so the caller keeps owning input.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, encoding.getCharset()));
        List<PlaylistEntry> entries = new ArrayList<PlaylistEntry>();
        List<MediaSource> sources = new ArrayList<MediaSource>();
        boolean headerFound = false;
        StreamInfo pendingStream = null;
        boolean encrypted = false;
        int lineNumber = 0;
        String line;

        while ((line = reader.readLine()) != null) {
            lineNumber++;
            // Trimming turns whitespace-only lines into blank ones and accepts indented tags.
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // The first non-blank line is only checked as the header. Anything after #EXTM3U on it
            // is ignored.
            if (!headerFound) {
                // The header must come before anything else.
                if (format == PlaylistFormat.EXT_M3U && !line.startsWith(HEADER)) {
                    throw new ParseException("Missing " + HEADER + " header", lineNumber);
                }
                headerFound = true;
            } else if (line.startsWith(STREAM_INF)) {
                // A second #EXT-X-STREAM-INF before a URI replaces the first.
                pendingStream = parseStreamInfo(parseAttributes(line.substring(STREAM_INF.length())));
            } else if (line.startsWith(KEY)) {
                String method = parseAttributes(line.substring(KEY.length())).get("METHOD");
                // A missing METHOD gives null and so counts as encrypted. The state holds for all
                // later segments until the next key tag.
                encrypted = !"NONE".equals(method);
            } else if (line.startsWith("#")) {
                // Other tags and comments carry nothing that is used.
            } else if (pendingStream != null) {
                // Clearing the pending stream makes the next plain URI a segment again.
                entries.add(new PlaylistEntry(line, pendingStream));
                pendingStream = null;
            } else {
                sources.add(new MediaSource.Builder()
                        .setUri(line)
                        .setEncrypted(encrypted)
                        .build());
            }
        }

        // Variants take priority, so any segments read are dropped.
        if (!entries.isEmpty()) {
            return new Playlist(new MasterPlaylist(entries), null);
        }
        if (!sources.isEmpty()) {
            return new Playlist(null, new MediaPlaylist(sources));
        }
        // The offset is the last line read, which is the total line count.
        throw new ParseException("Neither streams nor segments found", lineNumber);
    }

    /**
     * A missing or unreadable BANDWIDTH gives bitrate 0; a missing or unreadable RESOLUTION
     * (WIDTHxHEIGHT) gives none.
     */
    private static StreamInfo parseStreamInfo(Map<String, String> attributes) {
        int bitrate = 0;
        Resolution resolution = null;

        try {
            // parseInt throws NumberFormatException for null too, so a missing BANDWIDTH keeps 0,
            // as does a value above Integer.MAX_VALUE.
            bitrate = Integer.parseInt(attributes.get("BANDWIDTH"));
        } catch (NumberFormatException e) {
        }

        String size = attributes.get("RESOLUTION");
        // Only a lower-case "x" separates. "1280x720" gives 1280 by 720, and "1280X720" gives no
        // resolution.
        int separator = size == null ? -1 : size.indexOf('x');
        if (separator != -1) {
            try {
                resolution = new Resolution(
                        Integer.parseInt(size.substring(0, separator)),
                        Integer.parseInt(size.substring(separator + 1)));
            } catch (NumberFormatException e) {
            }
        }

        return new StreamInfo(bitrate, resolution);
    }

    /**
     * NAME=VALUE pairs separated by commas; a quoted value may hold commas and loses its quotes.
     * For example BANDWIDTH=800000,CODECS="avc1.4d401f,mp4a.40.2" gives two attributes.
     */
    private static Map<String, String> parseAttributes(String text) {
        Map<String, String> attributes = new HashMap<String, String>();
        int pos = 0;

        while (pos < text.length()) {
            // Text after the last pair that has no "=" of its own is ignored.
            int equals = text.indexOf('=', pos);
            if (equals == -1) {
                break;
            }
            String name = text.substring(pos, equals).trim();
            int end;
            String value;

            if (equals + 1 < text.length() && text.charAt(equals + 1) == '"') {
                int closing = text.indexOf('"', equals + 2);
                if (closing == -1) {
                    // An unclosed quote takes the rest of the text.
                    closing = text.length();
                }
                value = text.substring(equals + 2, closing);
                // Characters between the closing quote and the next comma are dropped.
                end = text.indexOf(',', closing);
            } else {
                end = text.indexOf(',', equals + 1);
                value = text.substring(equals + 1, end == -1 ? text.length() : end).trim();
            }

            // A repeated name keeps the last value.
            attributes.put(name, value);
            pos = end == -1 ? text.length() : end + 1;
        }

        return attributes;
    }
}
