/*
 * Holds one variant's URI and stream details as a value, compared and hashed on both fields
 * through ObjectUtils; MasterPlaylist equality compares its entry lists and so rests on this
 * class.
 */
package valnonix.apps.vd.hls.media;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * One variant stream; the url is as written in the playlist and may be relative to it.
 */
public class PlaylistEntry {
    private final String url;
    private final StreamInfo streamInfo;

    public PlaylistEntry(String url, StreamInfo streamInfo) {
        this.url = url;
        this.streamInfo = streamInfo;
    }

    public String getUrl() {
        return url;
    }

    public StreamInfo getStreamInfo() {
        return streamInfo;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(url, streamInfo);
    }

    /**
     * Anything that is not a PlaylistEntry, null included, is unequal because instanceof is false
     * for null.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof PlaylistEntry)) {
            return false;
        }
        PlaylistEntry that = (PlaylistEntry) object;
        return ObjectUtils.equal(url, that.url) && ObjectUtils.equal(streamInfo, that.streamInfo);
    }
}
