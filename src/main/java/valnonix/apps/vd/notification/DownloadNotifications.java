package valnonix.apps.vd.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import valnonix.apps.libcommon.device.VibrationHelper;
import valnonix.apps.vd.R;
import valnonix.apps.vd.activity.MasterActivity;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dm.error.NetworkErrorMessages;
import valnonix.apps.vd.dm.model.DownloadItem;

/**
 * The download notifications: one ongoing progress notification while downloads run, and one
 * notification per finished or failed download, each shown only when its setting is on. A tap
 * opens the download list.
 */
public class DownloadNotifications {

    private static final String CHANNEL_ID = "downloads";

    /**
     * A fixed id, so each update replaces the one progress notification instead of adding another.
     */
    private static final int PROGRESS_ID = 1;

    /**
     * Finished and error notifications are kept apart per download: this offset plus its id.
     */
    private static final int DOWNLOAD_ID_OFFSET = 1000;

    private DownloadNotifications() {
    }

    /**
     * Needed from Android 8 on before anything can be shown; creating it again changes nothing.
     */
    public static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so notifications on this channel post without sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notificationChannelDownloads), NotificationManager.IMPORTANCE_LOW);
            getManager(context).createNotificationChannel(channel);
        }
    }

    /**
     * Shows the running downloads and their joint progress (indeterminate while a size is
     * unknown), or removes the notification when none runs or the setting is off.
     */
    public static void showProgress(Context context, int running, long downloaded, long total) {
        // Either case removes a shown progress notification, so turning the setting off takes
        // effect on the next update.
        if (running == 0 || !AppSettings.isShowProgressNotification()) {
            cancelProgress(context);
            return;
        }
        // Multiplying before dividing keeps the integer result: 30 MB of 120 MB gives 25. A total
        // of 0 or less would divide by zero, so the percent stays 0 and the bar is indeterminate.
        int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
        // Ongoing, so it cannot be swiped away while downloads run. Only the first post alerts,
        // and later updates stay silent.
        NotificationCompat.Builder builder = newBuilder(context)
                .setContentTitle(context.getString(R.string.notificationDownloadProgressTitle, running))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(100, percent, total <= 0);
        getManager(context).notify(PROGRESS_ID, builder.build());
    }

    public static void cancelProgress(Context context) {
        getManager(context).cancel(PROGRESS_ID);
    }

    public static void showFinished(Context context, DownloadItem download) {
        if (!AppSettings.isShowFinishNotification()) {
            return;
        }
        notify(context, download, context.getString(R.string.notificationDownloadFinishedTitle), download.getName());
        // Vibration happens only after a notice is posted; with the finish setting off nothing
        // vibrates.
        if (AppSettings.isVibrateOnFinish()) {
            new VibrationHelper(context).vibrate();
        }
    }

    public static void showError(Context context, DownloadItem download) {
        if (!AppSettings.isShowErrorNotification()) {
            return;
        }
        notify(context, download, context.getString(R.string.notificationDownloadErrorTitle, download.getName()),
                NetworkErrorMessages.getErrorMessage(download));
        if (AppSettings.isVibrateOnError()) {
            new VibrationHelper(context).vibrate();
        }
    }

    private static void notify(Context context, DownloadItem download, String title, String text) {
        // Auto-cancel removes the notice once it is tapped.
        NotificationCompat.Builder builder = newBuilder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        // The offset keeps download notices apart from PROGRESS_ID: id 5 posts as 1005. A second
        // notice for the same download replaces the first.
        getManager(context).notify(DOWNLOAD_ID_OFFSET + (int) download.getId(), builder.build());
    }

    private static NotificationCompat.Builder newBuilder(Context context) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_download)
                .setContentIntent(getDownloadViewIntent(context));
    }

    /**
     * Opens the main screen on the download list (the extra MasterActivity reads at start).
     */
    private static PendingIntent getDownloadViewIntent(Context context) {
        Intent intent = new Intent(context, MasterActivity.class);
        intent.putExtra("APP_START_VIEW", "SHOW_DOWNLOAD_VIEW_PARAM");
        // CLEAR_TOP closes screens above MasterActivity in its task, so the tap lands on it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT: all notices share one PendingIntent, and its
        // extras are refreshed on each build.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
