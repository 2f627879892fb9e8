/*
 * Instances come only from the nested Builder. It collects six values through chained setters and
 * passes them to the private constructor in build. Value equality compares uri, encryption flag,
 * title, subtitles, quality and metadata.
 */
package valnonix.apps.vd.media;

import valnonix.apps.libcommon.hashing.ObjectUtils;

/**
 * Immutable description of one downloadable source, such as an HLS segment with its uri and
 * whether it is encrypted. Quality, subtitles and metadata may each be null, and the has* methods
 * test for exactly that.
 */
public class MediaSource {
    private final String uri;
    private final boolean encrypted;
    private final String title;
    private final Quality quality;
    private final Subtitles subtitles;
    private final Metadata metadata;

    /**
     * Private, so a Builder is the only way to create a source.
     */
    private MediaSource(String uri, boolean encrypted, String title, Quality quality, Subtitles subtitles, Metadata metadata) {
        this.uri = uri;
        this.encrypted = encrypted;
        this.title = title;
        this.quality = quality;
        this.subtitles = subtitles;
        this.metadata = metadata;
    }

    public String getUri() {
        return uri;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasQuality() {
        return quality != null;
    }

    public Quality getQuality() {
        return quality;
    }

    public boolean hasSubtitles() {
        return subtitles != null;
    }

    public Subtitles getSubtitles() {
        return subtitles;
    }

    /**
     * There is no metadata getter; metadata is read only by hasMetadata, equals and hashCode.
     */
    public boolean hasMetadata() {
        return metadata != null;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal sources always share a hash code.
        return ObjectUtils.hash(uri, encrypted, title, subtitles, quality, metadata);
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // instanceof is false for null, so equals(null) returns false; a subclass instance also
        // passes this check.
        if (object instanceof MediaSource) {
            MediaSource that = (MediaSource) object;
            result = ObjectUtils.equal(this.uri, that.uri) &&
                    this.encrypted == that.encrypted &&
                    ObjectUtils.equal(this.title, that.getTitle()) &&
                    ObjectUtils.equal(this.subtitles, that.subtitles) &&
                    ObjectUtils.equal(this.quality, that.quality) &&
                    ObjectUtils.equal(this.metadata, that.metadata);
        }
        return result;
    }

    /**
     * Every field starts at null or false, and each setter overwrites one value and returns the
     * same builder for chaining.
     */
    public static class Builder {
        private String uri;
        /**
         * If this is left unset, sources are built as not encrypted.
         */
        private boolean encrypted;
        private String title;
        private Quality quality;
        private Subtitles subtitles;
        private Metadata metadata;

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setQuality(Quality quality) {
            this.quality = quality;
            return this;
        }

        public Builder setSubtitles(Subtitles subtitles) {
            this.subtitles = subtitles;
            return this;
        }

        public Builder setMetadata(Metadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public MediaSource build() {
            // Nothing is validated, so uri and title may be null; the builder can be reused, and
            // each call yields a new source with the current values.
            return new MediaSource(uri, encrypted, title, quality, subtitles, metadata);
        }
    }

}
