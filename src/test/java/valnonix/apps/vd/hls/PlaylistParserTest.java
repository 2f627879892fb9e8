/*
 * Feeds playlist text to PlaylistParser as UTF-8 EXT_M3U with default options. One test expects a
 * segment list to become a media playlist whose sources keep their URIs in order and are marked
 * encrypted from an AES-128 key tag until a METHOD=NONE tag. The other expects text without the
 * header, or with the header but no playable entries, to be rejected with ParseException.
 */
package valnonix.apps.vd.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.List;

import org.junit.Test;

import valnonix.apps.vd.hls.media.Playlist;
import valnonix.apps.vd.media.MediaSource;

public class PlaylistParserTest {

    static Playlist parse(String text) throws Exception {
        return new PlaylistParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                PlaylistFormat.EXT_M3U, Encoding.UTF_8, ParserOptions.DEFAULT).parse();
    }

    @Test
    public void segmentsAreTheMediaListAndAKeyMarksTheFollowingOnesUntilMethodNone() throws Exception {
        // CRLF line ends and a blank line between segments must be accepted. The key tag follows
        // segment 1, so only segments 2 and 3 are encrypted.
        Playlist playlist = parse("#EXTM3U\r\n#EXT-X-TARGETDURATION:10\r\n"
                + "#EXTINF:10.0,\r\nseg/1.ts\r\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1\r\n"
                + "#EXTINF:10.0,\r\nseg/2.ts\r\n\r\n#EXTINF:10.0,\r\nhttp://cdn.example/3.ts\r\n"
                + "#EXT-X-KEY:METHOD=NONE\r\n#EXTINF:4.5,\r\nseg/4.ts\r\n#EXT-X-ENDLIST\r\n");

        assertFalse(playlist.isMasterPlaylist());
        assertTrue(playlist.isMediaPlaylist());
        List<MediaSource> sources = playlist.asMediaPlaylist().getSources();
        assertEquals(4, sources.size());
        String[] uris = {"seg/1.ts", "seg/2.ts", "http://cdn.example/3.ts", "seg/4.ts"};
        boolean[] encrypted = {false, true, true, false};
        for (int i = 0; i < 4; i++) {
            assertEquals(uris[i], sources.get(i).getUri());
            // The URI is the failure message, naming the segment whose flag is wrong.
            assertEquals(uris[i], encrypted[i], sources.get(i).isEncrypted());
        }
    }

    @Test
    public void textWithoutHeaderOrWithoutStreamsAndSegmentsIsAFormatError() throws Exception {
        // An HTML page that merely contains #EXTM3U, empty input, a header with tags only, and a
        // stream tag with no URI after it.
        String[] bad = {
                "<html><body>#EXTM3U\nvideo.ts</body></html>",
                "",
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ENDLIST\n",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1000\n"};
        for (String text : bad) {
            try {
                parse(text);
                // fail throws AssertionError, which the ParseException catch does not catch.
                fail("parsed: " + text);
            } catch (ParseException expected) {
            }
        }
    }
}
