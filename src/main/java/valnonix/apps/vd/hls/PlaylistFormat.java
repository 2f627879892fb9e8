package valnonix.apps.vd.hls;

/**
 * EXT_M3U is the extended format: the text must start with the #EXTM3U tag.
 */
public enum PlaylistFormat {
    /**
     * Selects the header check in PlaylistParser.parse().
     */
    EXT_M3U
}
