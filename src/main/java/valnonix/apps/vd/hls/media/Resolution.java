package valnonix.apps.vd.hls.media;

/**
 * sortKey is the pixel count, width times height, so larger pictures sort later.
 */
public class Resolution {
    public final int height;
    public final int sortKey;

    /**
     * Width is kept only inside sortKey. For example, 1280x720 gives 921600, and with the height
     * that still fixes the width.
     */
    public Resolution(int width, int height) {
        this.height = height;
        this.sortKey = width * height;
    }

    @Override
    public int hashCode() {
        return 31 * height + sortKey;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Resolution)) {
            return false;
        }
        Resolution that = (Resolution) object;
        return height == that.height && sortKey == that.sortKey;
    }
}
