package valnonix.apps.vd.media;

/**
 * Duration in seconds, as #EXTINF gives it; 0 when unknown.
 */
public class Metadata {
    public final float duration;

    /**
     * Seconds as a float, for example 9.009 for a nine-second segment.
     */
    public Metadata(float duration) {
        this.duration = duration;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(duration);
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Metadata && this.duration == ((Metadata) object).duration;
    }
}
