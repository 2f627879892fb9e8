package valnonix.apps.vd.media;

import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * The segments of an HLS playlist (its #EXTINF URIs), in playlist order: what the download engine
 * fetches and joins.
 */
public class MediaPlaylist {
    private final List<MediaSource> sources;

    /**
     * The list is held as passed, not copied, so later changes by the caller show through
     * getSources and change the hash.
     */
    public MediaPlaylist(List<MediaSource> sources) {
        this.sources = sources;
    }

    public List<MediaSource> getSources() {
        return sources;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashOf(sources);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof MediaPlaylist && ObjectUtils.equal(sources, ((MediaPlaylist) object).sources);
    }
}
