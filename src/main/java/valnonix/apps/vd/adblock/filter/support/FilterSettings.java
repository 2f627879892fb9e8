package valnonix.apps.vd.adblock.filter.support;

/**
 * The on/off setting of one filter engine.
 */
public interface FilterSettings {
    boolean isEnabled();

    /**
     * Nothing here ties this to !isEnabled(); each implementer answers both.
     */
    boolean isDisabled();
}
