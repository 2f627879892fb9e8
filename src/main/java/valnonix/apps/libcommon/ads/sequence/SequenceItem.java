package valnonix.apps.libcommon.ads.sequence;

/**
 * An ad that places itself in its container once loaded; close releases it.
 */
public interface SequenceItem {
    /**
     * There is no show call, because the item places itself once loading completes.
     */
    void load();

    void close();
}
