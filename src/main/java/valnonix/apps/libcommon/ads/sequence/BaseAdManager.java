package valnonix.apps.libcommon.ads.sequence;

/**
 * Base of the ads that live in one container view.
 */
public abstract class BaseAdManager implements AdManager {
}
