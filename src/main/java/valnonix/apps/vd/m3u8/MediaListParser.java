/*
 * Turns a master playlist's entries into labelled choices for a quality picker. Each entry gets a
 * label from its resolution height and its formatted bitrate, and entries with neither are
 * dropped. Entries with a resolution come first, ordered by the resolution's sort key. They are
 * followed by entries with only a bitrate, ordered by bitrate.
 */
package valnonix.apps.vd.m3u8;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.helper.BitrateFormatter;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.hls.media.PlaylistEntry;
import valnonix.apps.vd.hls.media.StreamInfo;

public class MediaListParser {

    private BitrateFormatter bitrateFormatter;

    public MediaListParser(Context context) {
        bitrateFormatter = new BitrateFormatter(context);
    }

    public List<MediaItem> parseMediaItems(MasterPlaylist playlist) {
        // TreeMaps sort ascending by key, and when two entries share a key only the later one is
        // kept.
        Map<Integer, MediaItem> sortedItems = new TreeMap<Integer, MediaItem>();
        Map<Integer, MediaItem> unsortedItems = new TreeMap<Integer, MediaItem>();

        for (PlaylistEntry entry : playlist.getEntries()) {
            StreamInfo info = entry.getStreamInfo();
            StringBuilder desc = new StringBuilder(128);

            if (info.hasResolution()) {
                // Example: a stream 720 pixels high that also has a bitrate gets "720p" followed
                // by a space and the formatted bitrate.
                appendPart(desc, Integer.toString(info.getResolution().height) + "p");
            }

            if (info.getBitrate() > 0) {
                appendPart(desc, bitrateFormatter.format(info.getBitrate()));
            }

            // Skips entries with no resolution and no positive bitrate, which would otherwise get
            // an empty label.
            if (desc.length() <= 0) {
                continue;
            }

            MediaItem item = new MediaItem(
                    desc.toString(),
                    entry.getUrl());

            if (info.hasResolution()) {
                sortedItems.put(info.getResolution().sortKey, item);
            } else {
                unsortedItems.put(info.getBitrate(), item);
            }
        }

        // Capacity is the entry count; the list may be shorter after skipped entries and key
        // collisions.
        List<MediaItem> mediaItems = new ArrayList<MediaItem>(playlist.getEntries().size());
        mediaItems.addAll(sortedItems.values());
        mediaItems.addAll(unsortedItems.values());

        return mediaItems;
    }


    private static void appendPart(StringBuilder to, String part) {
        if (to.length() > 0) {
            to.append(" ");
        }
        to.append(part);
    }


    public static class MediaItem {
        public String description;
        public String url;

        public MediaItem(String description, String url) {
            this.description = description;
            this.url = url;
        }

        @Override
        public String toString() {
            return "description: " + description + ", url: " + url;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MediaItem mediaItem = (MediaItem) o;

            if (!ObjectUtils.equal(description, mediaItem.description)) return false;
            if (!ObjectUtils.equal(url, mediaItem.url)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes only url, which stays consistent with equals because equal items share a url.
            return ObjectUtils.hashOf(url);
        }
    }
}
