/*
 * Parses a master playlist with five variants and checks the labelled items that MediaListParser
 * builds from it. Variants with RESOLUTION come first, ordered by pixel count ascending. The rest
 * follow by bandwidth ascending, and the variant with neither value is left out. Labels give
 * bitrate in units of 1024.
 */
package valnonix.apps.vd.m3u8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.vd.hls.Encoding;
import valnonix.apps.vd.hls.ParserOptions;
import valnonix.apps.vd.hls.PlaylistFormat;
import valnonix.apps.vd.hls.PlaylistParser;
import valnonix.apps.vd.hls.media.Playlist;

@RunWith(RobolectricTestRunner.class)
public class MediaListParserTest {

    @Test
    public void variantsWithResolutionComeFirstByPixelsThenTheRestByBitrate() throws Exception {
        String text = "#EXTM3U\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1500000,CODECS=\"avc1.4d401f,mp4a.40.2\",RESOLUTION=1280x720\n"
                + "hd/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=200000\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:RESOLUTION=640x360,BANDWIDTH=800000\n"
                + "sd/index.m3u8\n"
                + "#EXT-X-STREAM-INF:PROGRAM-ID=1\n"
                + "unknown/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\n"
                + "audio/index.m3u8\n";
        // The text goes through the hls parser first; MediaListParser reads only the resulting
        // master playlist.
        Playlist playlist = new PlaylistParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)),
                PlaylistFormat.EXT_M3U, Encoding.UTF_8, ParserOptions.DEFAULT).parse();
        assertTrue(playlist.isMasterPlaylist());

        List<MediaListParser.MediaItem> items = new MediaListParser(RuntimeEnvironment.getApplication())
                .parseMediaItems(playlist.asMasterPlaylist());

        // Five variants in, four items out: the one with only PROGRAM-ID is dropped.
        assertEquals(4, items.size());
        // 640x360 has fewer pixels than 1280x720, so sd leads. 800000 / 1024 = 781.25, shown as
        // 781 kbps; 1500000 / 1024 / 1024 ≈ 1.43, shown as Mbps.
        assertEquals(new MediaListParser.MediaItem("360p 781 kbps", "sd/index.m3u8"), items.get(0));
        assertEquals(new MediaListParser.MediaItem("720p 1.43 Mbps", "hd/index.m3u8"), items.get(1));
        // Without a resolution, 64000 (62.5, shown as 62 kbps) comes before 200000 (about 195.3,
        // shown as 195 kbps).
        assertEquals(new MediaListParser.MediaItem("62 kbps", "audio/index.m3u8"), items.get(2));
        assertEquals(new MediaListParser.MediaItem("195 kbps", "low/index.m3u8"), items.get(3));
    }
}
