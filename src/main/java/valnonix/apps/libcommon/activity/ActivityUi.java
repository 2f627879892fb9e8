/*
 * Helpers that give an AppCompatActivity its content view and toolbar, and that place preference
 * fragments in a settings frame. Both setContent variants install the layout before looking up the
 * toolbar. The layout must therefore contain the toolbar id, and for settings it must also contain
 * the settings content frame id.
 */
package valnonix.apps.libcommon.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import valnonix.apps.libcommon.ResourceIds;
import valnonix.apps.libcommon.toolbar.ActionBarHelper;

public class ActivityUi {
	public static void setContent(AppCompatActivity activity, int contentLayout) {
		setContentAndToolbar(activity, contentLayout);
	}

	/**
	 * The first settings screen replaces the frame without a back-stack entry, so pressing back
	 * from it leaves the activity instead of emptying the frame.
	 */
	public static void setContentWithSettings(AppCompatActivity activity, int contentLayout, PreferenceFragmentCompat settingsFragment) {
		setContentAndToolbar(activity, contentLayout);
		showSettingsFragment(activity, settingsFragment);
	}

	/**
	 * Returns true only for the home/up item, after forwarding it to back handling, so the caller
	 * can return this result from onOptionsItemSelected.
	 */
	public static boolean handleHomeItem(AppCompatActivity activity, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				activity.onBackPressed();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Opens a nested preference screen. Existing arguments are kept and the root key is added to
	 * them. The transaction goes on the back stack under that key, so back returns to the previous
	 * screen.
	 */
	public static void showPreferenceRoot(AppCompatActivity activity, PreferenceFragmentCompat fragment, String rootKey) {
		Bundle args = fragment.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
		fragment.setArguments(args);
		final String tag = rootKey;
		activity.getSupportFragmentManager().beginTransaction().
				replace(ResourceIds.Ids.settingsContentFrame, fragment, tag).
				addToBackStack(tag).
				commit();
	}

	private static void setContentAndToolbar(AppCompatActivity activity, int contentLayout) {
		activity.setContentView(contentLayout);
		setToolbar(activity);
		ActionBarHelper.showTitle(activity.getSupportActionBar());
	}

	private static void setToolbar(AppCompatActivity activity) {
		activity.setSupportActionBar((Toolbar) activity.findViewById(ResourceIds.Ids.toolbar));
	}

	private static void showSettingsFragment(AppCompatActivity activity, PreferenceFragmentCompat settingsFragment) {
		activity.getSupportFragmentManager().beginTransaction().
				replace(ResourceIds.Ids.settingsContentFrame, settingsFragment).
				commit();
	}
}
