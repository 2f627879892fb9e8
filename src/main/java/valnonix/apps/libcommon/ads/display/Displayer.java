package valnonix.apps.libcommon.ads.display;

/**
 * A full-screen ad: load requests it, show displays it when it is loaded and tells whether it did,
 * close releases it.
 */
public interface Displayer {
    void load();

    /**
     * Returns false when nothing was displayed, for example when the ad is not loaded yet.
     */
    boolean show();

    void close();

    boolean isLoaded();
}
