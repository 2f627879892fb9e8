package valnonix.apps.libcommon.ads.sequence;

/**
 * Stands in for a banner until one is installed; every call is ignored.
 */
public class NullAdHolder implements AdManager {
    /**
     * Lets hosts call every lifecycle method before a real banner exists, with no null check.
     */
    @Override
    public void load() {
    }

    @Override
    public void activate() {
    }

    @Override
    public void deactivate() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void destroy() {
    }
}
