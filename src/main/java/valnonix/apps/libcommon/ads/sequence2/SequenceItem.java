package valnonix.apps.libcommon.ads.sequence2;

/**
 * An ad that places itself in its container once loaded; close releases it.
 */
public interface SequenceItem {
    void load();

    void close();
}
