package valnonix.apps.vd.adblock.filter.support;

/**
 * The engine's reader of stored list text. The lists reach the stores through the loaders, so
 * the engine reads none itself.
 */
public class FilterFileReader {

    /**
     * It holds no state, and making one reads nothing.
     */
    public FilterFileReader() {
    }
}
