package valnonix.apps.libcommon.pinlock.settings;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.settings.SettingsStore;

/**
 * The PIN lock's entries in the app's default preferences.
 */
public class PinLockSettings
{
	public static boolean isEnabled()
	{
		return settings().getBoolean("pinLockEnable", false);
	}

	public static boolean isDisabled()
	{
		return !isEnabled();
	}

	/**
	 * The lock timeout in milliseconds, as the pinLockTimeout list stores it; 0 locks at once.
	 */
	public static long getTimeout()
	{
		// The value is stored as a string; a non-numeric entry throws NumberFormatException.
		return Long.parseLong(settings().getString("pinLockTimeout", "0"));
	}

	private static SettingsStore settings()
	{
		return new SettingsStore(AppContext.getPreferences());
	}
}
