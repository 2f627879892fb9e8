package valnonix.apps.vd.hls;

/**
 * DEFAULT parses leniently: unknown tags, blank lines and comments are skipped, and an attribute
 * that cannot be read counts as absent.
 */
public enum ParserOptions {
    /**
     * The one value PlaylistParser's constructor accepts.
     */
    DEFAULT
}
