package valnonix.apps.vd.adblock;

import valnonix.apps.libcommon.settings.SettingsStore;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

/**
 * AdBlock settings manager.
 */
public class AdBlockSettings {
    private static final String TAG = "AdBlockSettings";

    /**
     * Created when the class is first used, so that must come after the application instance
     * exists, or getInstance() throws.
     */
    private static final SettingsStore settings = new SettingsStore(MyApplication.getInstance().getPreferences());

    private static final boolean defaultEnabled =
            MyApplication.getInstance().getResources().getBoolean(R.bool.adBlockEnableDefaultValue);

    /**
     * Filter list update policy:
     * {@link UpdatePolicy#AUTOMATIC_ONLY_WIFI}
     * {@link UpdatePolicy#AUTOMATIC_ANY}
     * {@link UpdatePolicy#MANUAL}.
     */
    public static enum UpdatePolicy {
        /**
         * Allow automatic filter list updates through Wi-Fi only.
         */
        AUTOMATIC_ONLY_WIFI,
        /**
         * Allow automatic filter list updates any time.
         */
        AUTOMATIC_ANY,
        /**
         * All filter list updates are manual only.
         */
        MANUAL
    }

    /**
     * Is AdBlock enabled in application settings.
     *
     * @return {@code true} if it is enabled.
     */
    public static boolean isEnabled() {
        return settings.getBoolean("adBlockEnable", defaultEnabled);
    }

    /**
     * Is AdBlock disabled in application settings.
     *
     * @return {@code true} if it is disabled.
     */
    public static boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Get filter list update policy.
     *
     * @return the update policy.
     */
    public static UpdatePolicy getUpdatePolicy() {
        // A missing or unknown stored value makes valueOf throw; both fall back to
        // AUTOMATIC_ONLY_WIFI.
        UpdatePolicy policy;

        try {
            policy = UpdatePolicy.valueOf(settings.getString("adBlockFilterListUpdatePolicy", ""));
        } catch (Exception e) {
            policy = UpdatePolicy.AUTOMATIC_ONLY_WIFI;
        }

        return policy;
    }
}
