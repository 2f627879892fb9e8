/*
 * Holds a variant's bitrate and optional resolution as PlaylistParser fills them from BANDWIDTH
 * and RESOLUTION; equality and hash use both fields, and PlaylistEntry equality builds on them.
 */
package valnonix.apps.vd.hls.media;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * A variant's BANDWIDTH in bits per second (0 when not given) and its RESOLUTION, which may be
 * absent.
 */
public class StreamInfo {
    private final int bitrate;
    private final Resolution resolution;

    public StreamInfo(int bitrate, Resolution resolution) {
        this.bitrate = bitrate;
        this.resolution = resolution;
    }

    /**
     * The value is 0 also when BANDWIDTH was present but not an integer, so 0 does not prove the
     * attribute was missing.
     */
    public int getBitrate() {
        return bitrate;
    }

    /**
     * Check this before getResolution, which returns null when RESOLUTION was missing or
     * unreadable.
     */
    public boolean hasResolution() {
        return resolution != null;
    }

    public Resolution getResolution() {
        return resolution;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(bitrate, resolution);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof StreamInfo)) {
            return false;
        }
        StreamInfo that = (StreamInfo) object;
        return bitrate == that.bitrate && ObjectUtils.equal(resolution, that.resolution);
    }
}
