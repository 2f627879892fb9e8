/*
 * Gathers the app's screen launches and outside launches behind static methods, so callers pass
 * only a context and whatever data the target needs. Most methods get the target activity's intent
 * from that activity's own factory and start it. The two ForResult variants go through an
 * Activity, so the result comes back to that parent. openYoutube falls back from the YouTube app
 * to a browser and then to a short toast. shareApp takes its link from the new-version notifier
 * when it has one, and from the app's store page otherwise.
 */
package valnonix.apps.vd.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import valnonix.apps.libcommon.intent.IntentHelper;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.PinEnterActivity;
import valnonix.apps.vd.activity.SettingsActivity;
import valnonix.apps.vd.activity.adblock.AdBlockErrorActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsForFiltersActivity;
import valnonix.apps.vd.activity.adblock.AdBlockSettingsForWhiteListActivity;
import valnonix.apps.vd.notification.NewVersionNotifier;

public class AppNavigator {

    /**
     * Tries each launcher in turn and stops at the first one that reports success; the toast shows
     * only when both return false.
     */
    public static void openYoutube(Context context) {
        if (IntentHelper.openYoutube(context, AppPromo.getVideoId())) {
            return;
        }

        if (IntentHelper.openWebBrowser(context, AppPromo.getVideoUrl())) {
            return;
        }

        Toast.makeText(context, R.string.youtubeAppNotFound, Toast.LENGTH_SHORT).show();
    }

    public static void shareApp(Context context) {
        IntentHelper.shareText(context, context.getString(R.string.initEntryAppShare),
                context.getString(R.string.applicationShareText), getAppShareUrl(context));
    }

    public static void openNewPinScreen(Context context) {
        context.startActivity(PinEnterActivity.createNewPinIntent(context));
    }

    /**
     * Needs an Activity rather than a Context because startActivityForResult delivers the outcome
     * to the parent's onActivityResult under requestCode.
     */
    public static void openNewPinScreenForResult(Activity parent, int requestCode) {
        parent.startActivityForResult(PinEnterActivity.createNewPinIntent(parent), requestCode);
    }

    public static void openChangePinScreen(Context context) {
        context.startActivity(PinEnterActivity.createChangePinIntent(context));
    }

    public static void openUnlockScreenForResult(Activity parent, int requestCode) {
        parent.startActivityForResult(PinEnterActivity.createUnlockIntent(parent), requestCode);
    }

    public static void openSettings(Context context) {
        context.startActivity(SettingsActivity.newIntent(context));
    }

    public static void openAdBlockError(Context context, Intent failedIntent) {
        context.startActivity(AdBlockErrorActivity.newIntent(context, failedIntent));
    }

    public static void openAdBlockSettings(Context context, String pageUrl) {
        context.startActivity(AdBlockSettingsActivity.newIntent(context, pageUrl));
    }

    public static void openAdBlockWhiteList(Context context, String pageUrl) {
        context.startActivity(AdBlockSettingsForWhiteListActivity.newIntent(context, pageUrl));
    }

    public static void openAdBlockFilters(Context context) {
        context.startActivity(AdBlockSettingsForFiltersActivity.newIntent(context));
    }

    /**
     * Prefers the URL the new-version notifier holds; otherwise it builds the store details
     * address from this package name, so a different application id changes the shared link.
     */
    private static String getAppShareUrl(Context context) {
        NewVersionNotifier newVersionNotifier = new NewVersionNotifier(context);
        if (newVersionNotifier.hasNewAppUrl()) {
            return newVersionNotifier.getNewAppUrl();
        }

        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }
}
