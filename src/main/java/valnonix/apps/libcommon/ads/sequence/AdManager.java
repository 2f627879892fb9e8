package valnonix.apps.libcommon.ads.sequence;

/**
 * An ad placed in a view: load starts the request, activate and deactivate show and hide it with
 * the host, pause, resume and destroy follow the host's lifecycle.
 */
public interface AdManager {
    void load();

    /**
     * The host calls activate and deactivate as a pair, when the ad is shown and hidden.
     */
    void activate();

    void deactivate();

    void pause();

    void resume();

    void destroy();
}
