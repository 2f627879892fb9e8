/*
 * Reads and writes the app's saved preferences through one static SettingsStore, and pairs each
 * key with a default taken from app resources or from a literal. Resource defaults are loaded once
 * when the class initializes. The static block then stores the download directory, so the value
 * stays fixed from then on. Getters return the default when a key is absent. Enum settings are
 * stored by constant name and parsed back, falling back to a fixed constant on any failure. Flags
 * record one-time messages the user has dismissed, and a string set holds folders where the delete
 * confirmation is turned off.
 */
package valnonix.apps.vd.config;

import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.settings.SettingsStore;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.helper.AlbumPathUtil;

import static valnonix.apps.libcommon.lifecycle.AppContext.getBoolean;
import static valnonix.apps.libcommon.lifecycle.AppContext.getString;

public class AppSettings {

    private static final String TAG = "AppSettings";

    /**
     * This must stay declared above the static block. Static initializers run in text order, so
     * the block would otherwise find the store still null.
     */
    private static final SettingsStore settings = new SettingsStore(
            MyApplication.getInstance().getPreferences());

    /**
     * Every resource default is read once at class load, so the class never refreshes these values
     * while it stays loaded.
     */
    private static final String defaultStartPage =
            getString(R.string.browserStartPageDialogDefaultValue);
    private static final String defaultHistorySize =
            getString(R.string.browserHistorySizeDefaultValue);
    private static final String defaultUserAgent =
            getString(R.string.browserUserAgentDefaultValue);
    private static final String defaultDesktopUserAgent =
            getString(R.string.browserUserAgentDesktopValue);
    private static final boolean showDownloadDialogDefault =
            getBoolean(R.bool.browserShowDownloadDialogDefaultValue);
    private static final boolean clearDataOnExitDefault =
            getBoolean(R.bool.browserClearDataOnExitDefaultValue);

    private static final boolean confirmDeleteDefault = getBoolean(R.bool.fileConfirmDeleteDefaultValue);
    private static final boolean showCurrentFilePathDefault = getBoolean(R.bool.fileShowCurrentFilePathDefaultValue);
    private static final boolean showHiddenFilesDefault = getBoolean(R.bool.fileShowHiddenFilesDefaultValue);
    private static final boolean updateGalleryDefault = getBoolean(R.bool.fileUpdateGalleryDefaultValue);

    /**
     * These numeric defaults are string resources, passed as the fallback to SettingsStore.getInt.
     */
    private static final String maxActiveDownloadsDefault =
            getString(R.string.downloadMaxActiveDownloadsValue);
    private static final String maxConnectionsDefault =
            getString(R.string.downloadMaxConnectionsDefaultValue);
    private static final String batteryThresholdDefault =
            getString(R.string.downloadBatteryThresholdDefaultValue);
    private static final boolean showProgressNotificationDefault =
            getBoolean(R.bool.downloadShowProgressNotificationDefaultValue);
    private static final boolean showFinishNotificationDefault =
            getBoolean(R.bool.downloadShowFinishNotificationDefaultValue);
    private static final boolean vibrateOnFinishDefault =
            getBoolean(R.bool.downloadVibrateOnFinishDefaultValue);
    private static final boolean showErrorNotificationDefault =
            getBoolean(R.bool.downloadShowErrorNotificationDefaultValue);
    private static final boolean vibrateOnErrorDefault =
            getBoolean(R.bool.downloadVibrateOnErrorDefaultValue);

    private static final boolean personalizeAdsDefault =
            getBoolean(R.bool.userConsentSettingsPersonalizeAdsDefaultValue);

    // Persist the default download directory the first time settings are loaded
    static {
        // The check looks only at whether the key exists. A stored path is never overwritten here,
        // and an unset key gets the album path that getDownloadDirectoryRoot resolves at this
        // moment.
        if (!hasDownloadDirectoryRoot()) {
            setDownloadDirectoryRoot(getDownloadDirectoryRoot());
        }
    }

    /**
     * An absent flag means first launch. The flag flips only when markApplicationLaunched is
     * called, so callers decide when the first launch counts as finished.
     */
    public static boolean isFirstLaunch() {
        return !settings.getBoolean("wasApplicationLaunched", false);
    }

    public static void markApplicationLaunched() {
        settings.putBoolean("wasApplicationLaunched", true);
    }

    public static String getBrowserStartPage() {
        String startPage = settings.getString("browserStartPage", defaultStartPage);

        // On API 28 and later, an http start page has its scheme stripped, and ensureScheme then
        // chooses the scheme. On older versions the stored scheme is passed to ensureScheme
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && UrlUtil.isHttp(startPage)) {
            startPage = UrlUtil.stripScheme(startPage);
        }

        return UrlUtil.ensureScheme(startPage);
    }

    public static boolean isHistoryEnabled() {
        // A history size of zero or less turns history off.
        return getHistorySize() > 0;
    }

    public static int getHistorySize() {
        return settings.getInt("browserHistorySize", defaultHistorySize);
    }

    public static PopupHandling getPopupHandling() {
        // The value is stored by enum name. An absent key reaches valueOf as an empty string and
        // throws, and so does an unknown or renamed name. Both cases leave the result at ASK.
        PopupHandling handling = PopupHandling.ASK;
        try {
            handling = PopupHandling.valueOf(
                    settings.getString("browserPopupHandling", ""));
        } catch (Exception ignored) {
        }

        return handling;
    }

    public static GeolocationHandling getGeolocationHandling() {
        // Parsed the same way as getPopupHandling, falling back to ASK.
        GeolocationHandling handling = GeolocationHandling.ASK;
        try {
            handling = GeolocationHandling.valueOf(
                    settings.getString("browserGeolocationRequestHandling", ""));
        } catch (Exception ignored) {
        }

        return handling;
    }

    public static String getUserAgent() {
        return settings.getString("browserUserAgent", defaultUserAgent);
    }

    public static void setUserAgent(String userAgent) {
        settings.putString("browserUserAgent", userAgent);
    }

    public static boolean isDefaultUserAgent() {
        // Exact string match. A custom user agent that equals neither resource counts as neither
        // default nor desktop.
        return getUserAgent().equals(defaultUserAgent);
    }

    public static boolean isDesktopUserAgent() {
        return getUserAgent().equals(defaultDesktopUserAgent);
    }

    public static void toggleUserAgent() {
        // Any agent that is not exactly the desktop one, including a custom agent, switches to
        // desktop. Only the desktop agent switches back to the default.
        if (isDesktopUserAgent()) {
            setUserAgent(defaultUserAgent);
        } else {
            setUserAgent(defaultDesktopUserAgent);
        }
    }

    public static boolean isShowDownloadDialog() {
        return settings.getBoolean("browserShowDownloadDialog", showDownloadDialogDefault);
    }

    public static boolean isClearDataOnExit() {
        return settings.getBoolean("browserClearDataOnExit", clearDataOnExitDefault);
    }

    public static boolean isConfirmDelete() {
        return settings.getBoolean("fileConfirmDelete", confirmDeleteDefault);
    }

    public static boolean isShowCurrentFilePath() {
        return settings.getBoolean("fileShowCurrentFilePath", showCurrentFilePathDefault);
    }

    public static boolean isShowHiddenFiles() {
        return settings.getBoolean("fileShowHiddenFiles", showHiddenFilesDefault);
    }

    public static boolean isUpdateGallery() {
        return settings.getBoolean("fileUpdateGallery", updateGalleryDefault);
    }

    public static int getMaxActiveDownloads() {
        return settings.getInt("downloadMaxActiveDownloads", maxActiveDownloadsDefault);
    }

    public static void setMaxActiveDownloads(int maxActiveDownloads) {
        settings.putInt("downloadMaxActiveDownloads", maxActiveDownloads);
    }

    public static int getMaxConnections() {
        return settings.getInt("downloadMaxConnections", maxConnectionsDefault);
    }

    public static void setMaxConnections(int maxConnections) {
        settings.putInt("downloadMaxConnections", maxConnections);
    }

    public static int getBatteryThreshold() {
        return settings.getInt("downloadBatteryThreshold", batteryThresholdDefault);
    }

    public static void setDownloadDirectoryRoot(String downloadDirectoryRoot) {
        settings.putString("downloadDirectoryRoot", downloadDirectoryRoot);
    }

    public static boolean isShowProgressNotification() {
        return settings.getBoolean("downloadShowProgressNotification", showProgressNotificationDefault);
    }

    public static boolean isShowFinishNotification() {
        return settings.getBoolean("downloadShowFinishNotification", showFinishNotificationDefault);
    }

    public static boolean isVibrateOnFinish() {
        return settings.getBoolean("downloadVibrateOnFinish", vibrateOnFinishDefault);
    }

    public static boolean isShowErrorNotification() {
        return settings.getBoolean("downloadShowErrorNotification", showErrorNotificationDefault);
    }

    public static boolean isVibrateOnError() {
        return settings.getBoolean("downloadVibrateOnError", vibrateOnErrorDefault);
    }

    public static boolean isPersonalizeAds() {
        return settings.getBoolean("userConsentSettingsPersonalizeAds", personalizeAdsDefault);
    }

    public static String getDownloadDirectoryRoot() {
        // A null default marks an unset key. Once the static block has run the key is set, so the
        // album path fallback mostly serves that first call.
        String downloadDirectoryRoot = settings.getString("downloadDirectoryRoot", null);
        if (null == downloadDirectoryRoot) {
            downloadDirectoryRoot = getDefaultDownloadRoot();
        }

        return downloadDirectoryRoot;
    }

    public static boolean hasDownloadDirectoryRoot() {
        // True whenever the key exists, whatever its value.
        return settings.hasSetting("downloadDirectoryRoot");
    }

    public static DownloadInterface getDownloadInterface() {
        // An absent or unparsable value falls back to ONLY_WIFI.
        DownloadInterface downloadInterface = DownloadInterface.ONLY_WIFI;
        try {
            downloadInterface = DownloadInterface.valueOf(settings.getString("downloadInterface", ""));
        } catch (Exception ignored) {
        }

        return downloadInterface;
    }

    public static boolean isShowPowerSavingMsg() {
        // Defaults to true, so the power-saving message keeps showing until disablePowerSavingMsg
        // stores false.
        return settings.getBoolean("showPowerSavingOnMsg", true);
    }

    public static void disablePowerSavingMsg() {
        settings.putBoolean("showPowerSavingOnMsg", false);
    }

    public static boolean isStorageNotMountedMsgCancelled() {
        // The cancel flags default to false, and the methods here only ever set them to true. None
        // of them clears a flag.
        return settings.getBoolean("cancelledStorageNotMountedMsg", false);
    }

    public static void cancelStorageNotMountedMsg() {
        settings.putBoolean("cancelledStorageNotMountedMsg", true);
    }

    public static boolean isSdCardRootMsgCancelled() {
        return settings.getBoolean("cancelledSdCardNeedsRootMsg", false);
    }

    public static void cancelSdCardRootMsg() {
        settings.putBoolean("cancelledSdCardNeedsRootMsg", true);
    }

    public static boolean isStoragePermissionMsgCancelled() {
        return settings.getBoolean("cancelledStoragePermissionMsg", false);
    }

    public static void cancelStoragePermissionMsg() {
        settings.putBoolean("cancelledStoragePermissionMsg", true);
    }

    /**
     * Returns true at the first stored location that FileUtils.isSubPath accepts for this file.
     * With no stored locations it returns false. Paths are not normalized here, so matching
     * depends on how isSubPath compares them.
     */
    public static boolean isDeleteMsgCancelledFor(String filePath) {
        File file = new File(filePath);
        for (String deleteMsgCancelledLocation : getDeleteMsgCancelledLocations()) {
            if (FileUtils.isSubPath(file, new File(deleteMsgCancelledLocation))) {
                return true;
            }
        }

        return false;
    }

    public static void addDeleteMsgCancelledLocation(String filePath) {
        // Adds to a new copy so the set returned by the store is not changed in place. Adding a
        // path already present leaves the set as it was, though it is still written back.
        Set<String> cancelledLocations = new HashSet<>(getDeleteMsgCancelledLocations());
        cancelledLocations.add(filePath);
        settings.putStringSet("cancelledDeleteFilesMsgLocations", cancelledLocations);
    }

    private static String getDefaultDownloadRoot() {
        return AlbumPathUtil.getDefaultAlbumPath();
    }


    private static Set<String> getDeleteMsgCancelledLocations() {
        // Gives a fresh empty set on each call as the fallback when no locations are stored.
        Set<String> defaultLocations = new HashSet<>();
        return settings.getStringSet("cancelledDeleteFilesMsgLocations", defaultLocations);
    }


    /**
     * These constants are saved by name. Renaming or removing one makes stored values fall back to
     * the getter's default.
     */
    public enum PopupHandling {
        OPEN_IN_NEW_TAB, ASK, BLOCK_AND_SHOW_MSG, BLOCK;
    }

    public enum GeolocationHandling {
        ALLOW, ASK, DENY;
    }

    public enum DownloadInterface {
        ONLY_WIFI, ANY
    }
}
