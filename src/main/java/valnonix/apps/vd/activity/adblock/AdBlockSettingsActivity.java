/*
 * Shows the adblock settings and applies changes as they are stored. The optional hostname given
 * to newIntent passes from the activity intent into the fragment's arguments and on to the
 * whitelist screen. Preference clicks start a manual filter update or open the filter and
 * whitelist screens. The activity's preference listener enables adblock or miner blocking, and it
 * may warn when miner blocking is turned off.
 */
package valnonix.apps.vd.activity.adblock;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;
import android.widget.Toast;

import valnonix.apps.libcommon.activity.ActivityUi;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.vd.R;
import valnonix.apps.vd.adblock.AdBlockFilterManager;
import valnonix.apps.vd.adblock.MinerBlockSettings;
import valnonix.apps.vd.adblock.MinerBlockManager;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.helper.AppNavigator;
import valnonix.apps.vd.helper.ConnectionUtil;
import valnonix.apps.vd.dialogs.MinerBlockDialogState;

public class AdBlockSettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static Intent newIntent(Context context, String initialHostname) {
        Intent intent = new Intent(context, AdBlockSettingsActivity.class);
        intent.putExtras(AdBlockArguments.toBundle(initialHostname));

        return intent;
    }

    /**
     * Each key looked up in setupPreferenceClicks must exist in the adblock settings resource,
     * since findPreference returns null for an unknown key.
     */
    public static class AdBlockSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.settings_adblock);
            setupPreferenceClicks();
        }

        private void setupPreferenceClicks() {
            findPreference("adBlockFilterListUpdate").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    runManualFilterUpdate();
                    return true;
                }
            });

            findPreference("adBlockWhiteList").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The hostname comes from the arguments set in createSettingsFragment, so the
                    // whitelist screen opens with the host this activity was started for.
                    AppNavigator.openAdBlockWhiteList(getActivity(), AdBlockArguments.getHostname(getArguments()));
                    return true;
                }
            });

            findPreference("adBlockFilterListManage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppNavigator.openAdBlockFilters(getActivity());
                    return true;
                }
            });
        }

        private void runManualFilterUpdate() {
            // When offline, nothing is requested and only the no-connection toast appears. When
            // online, both the adblock and the miner block lists are asked to update before the
            // confirmation toast.
            if (!ConnectionUtil.isOnline()) {
                Toast.makeText(getActivity(), R.string.adBlockFilterListManualUpdateNoConnectionMsg, Toast.LENGTH_LONG).show();
                return;
            }

            new AdBlockFilterManager().update();
            new MinerBlockManager().update();

            Toast.makeText(getActivity(), R.string.adBlockFilterListManualUpdateScheduledUpdateMsg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUi.setContentWithSettings(this, R.layout.settings_activity, createSettingsFragment());
        // Registered until onDestroy, so preference changes made while this activity is stopped in
        // the background are still handled.
        MyApplication.getInstance().getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityUi.handleHomeItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("adBlockEnable")) {
            // Called for any change of the key, whether it was switched on or off.
            new AdBlockFilterManager().enable();
        } else if (key.equals("minerBlockEnable")) {
            new MinerBlockManager().enable();
            showMinerBlockWarning();
        }
    }

    private void showMinerBlockWarning() {
        // isDestroyed exists only from API 17, hence the version check. Because && binds tighter
        // than ||, older versions test only isFinishing. A closing activity gets no dialog.
        if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }

        // The dialog appears only when miner blocking is now off and the warning has not been
        // marked as shown; switching it on never shows anything.
        if (MinerBlockSettings.isEnabled() || MinerBlockDialogState.isMinerBlockDisableDialogShown()) {
            return;
        }

        Dialogs.createInfoDialog(
                this,
                R.string.minerBlockDisableWarningDialogTitle,
                R.string.minerBlockDisableWarningDialogSummary,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set only in this click listener, so closing the dialog
                        // without it firing leaves the warning due on the next disable.
                        MinerBlockDialogState.markMinerBlockDisableDialogShown();
                    }
                }
        ).show();
    }

    private PreferenceFragmentCompat createSettingsFragment() {
        PreferenceFragmentCompat fragment = new AdBlockSettingsFragment();
        // The hostname is repacked from the intent into a new bundle so the fragment reads it with
        // the same AdBlockArguments helpers.
        fragment.setArguments(AdBlockArguments.toBundle(AdBlockArguments.getHostname(getIntent())));
        return fragment;
    }
}
