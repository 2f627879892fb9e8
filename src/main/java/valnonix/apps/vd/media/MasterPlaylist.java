package valnonix.apps.vd.media;

import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;
import valnonix.apps.vd.hls.media.PlaylistEntry;

/**
 * The variant streams of an HLS playlist (its #EXT-X-STREAM-INF entries), in playlist order: the
 * list the quality chooser offers.
 */
public class MasterPlaylist {
    private final List<PlaylistEntry> entries;

    /**
     * The list is held as passed, not copied, so later changes by the caller show through
     * getEntries and change the hash.
     */
    public MasterPlaylist(List<PlaylistEntry> entries) {
        this.entries = entries;
    }

    public List<PlaylistEntry> getEntries() {
        return entries;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashOf(entries);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof MasterPlaylist && ObjectUtils.equal(entries, ((MasterPlaylist) object).entries);
    }
}
