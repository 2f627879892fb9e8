/*
 * Wraps SharedPreferences with getters that fall back to the given default when reading throws,
 * for example when the stored value has a different type. Setters write with apply. Integers are
 * kept as decimal strings.
 */
package valnonix.apps.libcommon.settings;

import android.content.SharedPreferences;

import java.util.Set;

import valnonix.apps.libcommon.logging.Logger;

public class SettingsStore {
	private static final String TAG = "SettingsStore";
	private SharedPreferences prefs;

	public SettingsStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	public boolean hasSetting(String key) {
		return prefs.contains(key);
	}

	/*
	 * SETTING GETTERS AND SETTERS
	 */

	public String getString(String key, String defVal) {
		try {
			return prefs.getString(key, defVal);
		}
		catch (Exception e) {
			Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defVal);
		}
		return defVal;
	}

	/**
	 * apply writes to disk asynchronously, but a following read from the same preferences already
	 * sees the new value in memory.
	 */
	public void putString(String key, String val) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString(key, val);
		ed.apply();
	}

	public Set<String> getStringSet(String key, Set<String> defVal) {
		try {
			return prefs.getStringSet(key, defVal);
		}
		catch (Exception e) {
			Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defVal);
		}
		return defVal;
	}

	public void putStringSet(String key, Set<String> val) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putStringSet(key, val);
		ed.apply();
	}

	public boolean getBoolean(String key, boolean defVal) {
		try {
			return prefs.getBoolean(key, defVal);
		}
		catch (Exception e) {
			Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defVal);
		}
		return defVal;
	}

	public void putBoolean(String key, boolean val) {
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(key, val);
		ed.apply();
	}

	/**
	 * Example: after putInt("n", 42) the stored string is "42", and getInt("n", "0") returns 42.
	 * If the stored string is "abc", parsing throws, the failure is logged, and the default "0" is
	 * parsed instead. The default is a string so it can go straight to getString when the key is
	 * absent.
	 */
	public int getInt(String key, String defVal) {
		try {
			return Integer.valueOf(prefs.getString(key, defVal));
		}
		catch (Exception e) {
			Logger.info(TAG, "Setting: " + key + " not set - using default value: " + defVal);
		}
		return Integer.valueOf(defVal);
	}

	public void putInt(String key, int val) {
		putString(key, Integer.toString(val));
	}
}
