/*
 * Stores a flag in private shared preferences recording whether the miner-block disable dialog was
 * shown. The flag starts false and stays true once marked.
 */
package valnonix.apps.vd.dialogs;

import android.content.Context;

import valnonix.apps.libcommon.settings.SettingsStore;
import valnonix.apps.vd.application.MyApplication;

public class MinerBlockDialogState {
	/**
	 * Created when the class first loads, so MyApplication.getInstance() must already be set by
	 * then.
	 */
	private static final SettingsStore prefs = new SettingsStore(MyApplication.getInstance()
			.getSharedPreferences("dialogStateSettings", Context.MODE_PRIVATE));

	public static boolean isMinerBlockDisableDialogShown() {
		return prefs.getBoolean("wasMinerBlockDisableDialogShown", false);
	}

	public static void markMinerBlockDisableDialogShown() {
		prefs.putBoolean("wasMinerBlockDisableDialogShown", true);
	}
}
