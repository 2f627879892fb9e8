/*
 * Hosts the app's main settings in a preference fragment and pushes stored preference changes on
 * to the pin lock, the history store and the download controller. Each nested preference screen is
 * shown by a fresh SettingsFragment, and its root key decides which click handlers it wires. A
 * download folder is picked through an SdCardDialog whose listener saves the new path. When write
 * permission is missing, the dialog's callback is held in that listener and run by the fragment
 * once the permission result arrives.
 */
package valnonix.apps.vd.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

import valnonix.apps.libcommon.activity.ActivityUi;
import valnonix.apps.libcommon.dialog.SdCardDialog;
import valnonix.apps.libcommon.device.permission.StoragePermissionChecker;
import valnonix.apps.libcommon.device.permission.StoragePermissionRequester;
import valnonix.apps.libcommon.pinlock.settings.PinLockSettings;
import valnonix.apps.libcommon.pinlock.dialogs.PinLockDialogs;
import valnonix.apps.libcommon.premium.PremiumStatus;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.helper.AlbumPathUtil;
import valnonix.apps.vd.pinlock.PinLockLauncher;
import valnonix.apps.vd.pinlock.PinLockManager;

public class SettingsActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * Created once for the top-level screen and again for each nested screen, so a screen's
     * handlers exist only while that screen is shown.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        /**
         * Created in onAttach, which runs before onCreatePreferences, so it is ready before any
         * click or permission result reaches this fragment.
         */
        private StoragePermissionRequester permissionRequester;
        /**
         * Replaced on every click of the download folder preference, so only the latest dialog's
         * held request can be completed.
         */
        private DownloadDirectoryCallback downloadDirCallback;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            permissionRequester = new StoragePermissionRequester(context, this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);
            // A null or empty key means the top-level screen, and the other two keys name nested
            // screens opened through onPreferenceStartScreen. Any other key loads its screen with
            // no handlers attached.
            if (rootKey == null || rootKey.isEmpty()) {
                setupDownloadDirectory();
            } else if (rootKey.equals("pinLockSettings")) {
                setupPinLockPreferences();
            } else if (rootKey.equals("downloadNotificationSettings")) {
                setupNotificationPreferences();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The held folder operation runs only when the request code belongs to the storage
            // requester and the grant succeeded; after a denial it is not run.
            if (permissionRequester.isStoragePermissionRequestCode(requestCode) && permissionRequester.isPermissionGranted(grantResults)) {
                if (downloadDirCallback != null) {
                    downloadDirCallback.completePendingRequest();
                }
            }
        }

        private void setupDownloadDirectory() {
            PremiumStatus status = new PremiumStatus(getActivity());
            // For non-premium users the consent entry is taken off the top-level screen; the null
            // check covers a screen that lacks it.
            if (!status.isPremium()) {
                Preference userConsentPref = findPreference("userConsentSettings");
                if (userConsentPref != null) {
                    getPreferenceScreen().removePreference(userConsentPref);
                }
            }

            // The summary starts as the stored folder and is replaced by onPathSelected after a
            // new choice.
            Preference pref = getPreferenceScreen().findPreference("downloadDirectoryRoot");
            pref.setSummary(AppSettings.getDownloadDirectoryRoot());
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    downloadDirCallback = new DownloadDirectoryCallback(preference, permissionRequester);
                    new SdCardDialog(getActivity(), MyApplication.getInstance().getMediaScanner(), downloadDirCallback, true).show();
                    return true;
                }
            });
        }

        private void setupPinLockPreferences() {
            getPreferenceScreen().findPreference("pinLockChangePin").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    PinLockManager.openChangePin(getActivity());
                    return true;
                }
            });

            getPreferenceScreen().findPreference("pinLockRecoveryQuestion").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Request code 1002 is answered in onActivityResult with the recovery question
                    // dialog, so the question is offered only after a successful unlock.
                    PinLockManager.openUnlockForResult(getActivity(), 1002);
                    return true;
                }
            });
        }

        private void setupNotificationPreferences() {
        }
    }

    /**
     * Connects SdCardDialog to the settings: it supplies the current folder, saves the chosen one
     * and holds back the dialog's work until storage write permission exists.
     */
    private static class DownloadDirectoryCallback implements SdCardDialog.Listener {
        private Preference preference;
        private StoragePermissionRequester permissionRequester;
        private SdCardDialog.Callback pendingRequest;
        /**
         * Folder stored when this listener was created; getCurrentPath and getItems keep returning
         * it even after a new path is saved.
         */
        private String downloadDir;
        private String targetPath;

        public DownloadDirectoryCallback(Preference preference, StoragePermissionRequester permissionRequester) {
            this.preference = preference;
            this.permissionRequester = permissionRequester;
            downloadDir = AppSettings.getDownloadDirectoryRoot();
        }

        @Override
        public String getCurrentPath() {
            return downloadDir;
        }

        @Override
        public void onPathSelected(String path) {
            // The chosen path goes through AlbumPathUtil first, and that converted value is what
            // gets stored and shown as the summary.
            this.targetPath = AlbumPathUtil.getAlbumPath(path);
            AppSettings.setDownloadDirectoryRoot(targetPath);
            preference.setSummary(targetPath);
        }

        @Override
        public void onCompleted() {
        }

        @Override
        public void onPermissionGranted(SdCardDialog.Callback callback) {
            // With write permission the callback runs at once. Otherwise it is kept in
            // pendingRequest, and the fragment's onRequestPermissionsResult later calls
            // completePendingRequest.
            StoragePermissionChecker permissionChecker = new StoragePermissionChecker(preference.getContext());
            if (!permissionChecker.hasWritePermission()) {
                this.pendingRequest = callback;
                permissionRequester.requestStoragePermission();
            } else {
                callback.run();
            }
        }

        @Override
        public List<SdCardDialog.Item> getItems() {
            // A single item going from the stored folder to the chosen one, with the gallery flag
            // read from AppSettings at call time.
            return Collections.singletonList(new SdCardDialog.Item(downloadDir, targetPath, AppSettings.isUpdateGallery()));
        }

        @Override
        public void onError(Exception e) {
            Toast.makeText(preference.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        /**
         * Clearing the field after running it makes a repeated permission result do nothing, so
         * the same callback never runs twice.
         */
        public void completePendingRequest() {
            if (pendingRequest != null) {
                pendingRequest.run();
                pendingRequest = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUi.setContentWithSettings(this, R.layout.settings_activity, new SettingsFragment());
        // The listener stays registered for the activity's whole life, including while it is
        // stopped; onDestroy removes it so the shared preferences keep no hold on a destroyed
        // activity.
        MyApplication.getInstance().getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().getPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        // Returning true marks the screen as handled here. The new fragment gets the screen's key
        // as its root key, which sends it to the matching setup method.
        ActivityUi.showPreferenceRoot(this, new SettingsFragment(), preferenceScreen.getKey());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActivityUi.handleHomeItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pinLockEnable")) {
            updatePinLock();
        } else if (key.equals("pinLockTimeout")) {
            PinLockManager.refreshPinSession();
        } else if (key.equals("browserHistorySize")) {
            AppDatabase.getInstance().setHistorySize(AppSettings.getHistorySize());
        } else if (key.equals("downloadBatteryThreshold")) {
            new DownloadController().applyBatteryThreshold();
        } else if (key.equals("downloadInterface")) {
            new DownloadController().applyDownloadInterface();
        } else if (isNotificationPref(key)) {
            new DownloadController().applyNotificationSettings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001: request made when enabling the pin lock, 1002: request made from the recovery question preference
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            PinLockLauncher.lockApp(this);
            PinLockDialogs.showFirstEnableDialog(this);
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            PinLockDialogs.createRecoveryQuestionDialog(this).show();
        }
    }

    /**
     * Enabling with an active pin session locks at once; otherwise a PIN is asked for when none
     * is set, whose result arrives as 1001 in onActivityResult.
     */
    private void updatePinLock() {
        if (PinLockSettings.isEnabled()) {
            PinLockManager.promptPinIfNeeded();
            if (PinLockManager.isPinSessionActive()) {
                PinLockLauncher.lockApp(this);
            } else {
                PinLockManager.requestNewPinIfUnset(this, 1001);
            }
        } else {
            // The pin session is cleared before unlocking, so enabling the lock again finds no
            // active session and takes the new-PIN branch.
            PinLockManager.resetPinSession();
            PinLockLauncher.unlockApp(this);
        }
    }

    private boolean isNotificationPref(String pref) {
        // Every key listed here leads to applyNotificationSettings, so a new notification key has
        // effect only once it is added here.
        return pref.equals("downloadShowProgressNotification")
                || pref.equals("downloadShowFinishNotification")
                || pref.equals("downloadVibrateOnFinish");
    }
}
