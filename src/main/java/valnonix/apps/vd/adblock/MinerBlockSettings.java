package valnonix.apps.vd.adblock;

import valnonix.apps.libcommon.settings.SettingsStore;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;

/**
 * MinerBlock settings manager.
 */
public class MinerBlockSettings {
    private static final String TAG = "MinerBlockSettings";

    /**
     * Created when the class is first used, so that must come after the application instance
     * exists.
     */
    private static final SettingsStore settings = new SettingsStore(MyApplication.getInstance().getPreferences());

    /**
     * Read once when the class loads, like settings, so the application must exist by then too.
     */
    private static final boolean defaultEnabled =
            MyApplication.getInstance().getResources().getBoolean(R.bool.minerBlockEnableDefaultValue);

    /**
     * Is MinerBlock enabled in application settings.
     *
     * @return {@code true} if it is enabled.
     */
    public static boolean isEnabled() {
        // Falls back to the resource default when the user has never set the preference.
        return settings.getBoolean("minerBlockEnable", defaultEnabled);
    }

    /**
     * Is MinerBlock disabled in application settings.
     *
     * @return {@code true} if it is disabled.
     */
    public static boolean isDisabled() {
        return !isEnabled();
    }
}
