package valnonix.apps.vd.media;

import java.util.List;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * The segments of an HLS playlist (its #EXTINF URIs), in playlist order: what the download engine
 * fetches and joins.
 */
public class MasterPlaylist {
    private final List<MediaSource> sources;

    public MasterPlaylist(List<MediaSource> sources) {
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
        return object instanceof MasterPlaylist && ObjectUtils.equal(sources, ((MasterPlaylist) object).sources);
    }
}
