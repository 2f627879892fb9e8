/*
 * A value pair of a float scale and a text label; equality and hashing use both.
 */
package valnonix.apps.vd.media;

import valnonix.apps.libcommon.hashing.ObjectUtils;

public class Quality {
    public final float scale;
    public final String label;

    public Quality(float scale, String label) {
        this.scale = scale;
        this.label = label;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(scale, label);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof Quality) {
            Quality that = (Quality) object;
            // Scale is compared with float ==, so a NaN scale makes an instance unequal even to
            // itself.
            result = this.scale == that.scale &&
                    ObjectUtils.equal(this.label, that.label);
        }
        return result;
    }
}
