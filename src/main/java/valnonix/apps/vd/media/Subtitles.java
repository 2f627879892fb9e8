/*
 * Pairs a subtitle track's URI with its language as an immutable value, compared and hashed on
 * both fields through ObjectUtils.
 */
package valnonix.apps.vd.media;

import valnonix.apps.libcommon.hashing.ObjectUtils;

public class Subtitles {
    public final String uri;
    public final String language;

    public Subtitles(String uri, String language) {
        this.uri = uri;
        this.language = language;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hash(uri, language);
    }

    @Override
    public boolean equals(Object object) {
        // Starts false, so anything that is not a Subtitles, null included, is unequal.
        boolean result = false;
        if (object instanceof Subtitles) {
            Subtitles that = (Subtitles) object;
            result = ObjectUtils.equal(this.uri, that.uri) &&
                    ObjectUtils.equal(this.language, that.language);
        }
        return result;
    }
}
