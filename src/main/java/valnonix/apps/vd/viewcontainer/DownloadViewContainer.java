/*
 * Builds and drives the downloads screen: a recycler list of downloads with an empty placeholder,
 * a power-saving notice, a download-problem banner, a storage line and an add button. While the
 * screen is started, two paths keep it current. A handler task reloads the adapter and the banners
 * every 100 ms, or every second on low-RAM devices. A broadcast receiver refreshes progress on
 * download responses and shows a toast when a pause or resume fails. Each start() must be paired
 * with stop(), which removes the task and unregisters the receiver.
 */
package valnonix.apps.vd.viewcontainer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

import valnonix.apps.libcommon.device.DeviceInfo;
import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.libcommon.recyclerview.SpacingDecoration;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dialogs.AddDownloadDialog;
import valnonix.apps.vd.dm.DownloadBroadcasts;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.helper.AppNavigator;
import valnonix.apps.vd.helper.ConnectionUtil;
import valnonix.apps.vd.viewcontainer.internal.StorageNotMountedMessage;
import valnonix.apps.vd.viewcontainer.internal.MessageContainer;
import valnonix.apps.vd.viewcontainer.internal.StorageSpaceLine;
import valnonix.apps.vd.viewcontainer.internal.adapter.DownloadAdapter;

public class DownloadViewContainer extends BaseViewContainer {
    public static final String TAG = "DownloadViewContainer";
    /**
     * One receiver is registered under six filters; the single unregisterReceiver call removes all
     * of its registrations.
     */
    private BroadcastReceiver downloadReceiver = new DownloadResponseReceiver();
    private IntentFilter startFilter = new IntentFilter(DownloadBroadcasts.ACTION_START_RESPONSE);
    private IntentFilter pauseFilter = new IntentFilter(DownloadBroadcasts.ACTION_PAUSE_RESPONSE);
    private IntentFilter progressFilter = new IntentFilter(DownloadBroadcasts.ACTION_PROGRESS);
    private IntentFilter stopFilter = new IntentFilter(DownloadBroadcasts.ACTION_STOP_RESPONSE);
    private IntentFilter resumeFilter = new IntentFilter(DownloadBroadcasts.ACTION_RESUME_RESPONSE);
    private IntentFilter errorFilter = new IntentFilter(DownloadBroadcasts.ACTION_ERROR);

    private StorageSpaceLine storageSpaceLine;
    private MessageView messageView;
    private ErrorMessageView errorView;

    private FragmentActivity activity;
    private View rootView;
    private RecyclerView recyclerView;
    private DownloadAdapter adapter;
    private View emptyView;
    private FloatingActionButton addButton;
    private Animation fabAnimation;

    /**
     * Bound to the looper of the thread that builds this container; that must be the UI thread,
     * because the update task touches views.
     */
    private Handler handler = new Handler();
    private Runnable updateTask = new ListUpdateTask();
    private final long updateInterval = new DeviceInfo(MyApplication.getInstance()).isLowRamDevice() ? 1000 : 100;

    public DownloadViewContainer(FragmentActivity activity) {
        this.activity = activity;
        // Inflated without a parent, so the root element's layout params are not applied until the
        // caller attaches getView().
        this.rootView = LayoutInflater.from(activity).inflate(R.layout.download_vc, null, false);

        initRecyclerView(rootView);

        initMessageViews(rootView);

        initStorageSpaceLine(rootView, this.activity);
        initAddButton(rootView);

        // Passes the fixed English title from getTitle(), not the localized string that start()
        // sets on the activity.
        initBannerAd(rootView, getTitle());
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Receivers and updates start here and stop in stop(), so they keep the list current while
     * the screen is started, paused or not.
     */
    @Override
    public void start() {
        super.start();

        // Reloading begins at once: this post runs the update task on the next loop pass, and the
        // task then reschedules itself.
        startUpdates();

        registerReceivers();

        // refresh on the next pass of the message loop
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAll();
            }
        }, 0);

        activity.setTitle(R.string.downloadViewContainerTitle);
    }

    @Override
    public void resume() {
        super.resume();

        // Storage and power-saving state can change while the screen is away, so both are checked
        // again on every resume, and the add button animates in each time.
        this.storageSpaceLine.refresh();
        this.messageView.showMessage();

        startFabAnimation();
    }

    @Override
    public void stop() {
        super.stop();

        // Must run once per start(): unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered.
        stopUpdates();
        unregisterReceivers();
    }

    @Override
    public View getView() {
        return rootView;
    }

    private void initRecyclerView(View view) {
        adapter = new DownloadAdapter(activity);
        // The observer overrides only onChanged, so only whole-dataset change notices update the
        // empty view, not item-range notices.
        adapter.registerAdapterDataObserver(new ListChangeObserver());

        this.recyclerView = view.findViewById(R.id.downloadList);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new SpacingDecoration(activity, R.dimen.downloadItemOuterVerticalMargin, R.dimen.downloadItemOuterHorizontalMargin));
        recyclerView.setAdapter(adapter);
        this.emptyView = view.findViewById(R.id.downloadEmptyView);
    }

    private void initMessageViews(View rootView) {
        this.messageView = new MessageView(rootView.findViewById(R.id.messageContainer));
        this.errorView = new ErrorMessageView(rootView.findViewById(R.id.errorMessageContainer));
    }

    private void initStorageSpaceLine(View rootView, Activity activity) {
        this.storageSpaceLine = new StorageSpaceLine(activity, rootView);
    }

    private void initAddButton(View view) {
        this.addButton = view.findViewById(R.id.downloadAddButton);
        addButton.setOnClickListener(new AddButtonClickListener());

        // Loaded once here and replayed by startFabAnimation on each resume.
        this.fabAnimation = AnimationUtils.loadAnimation(activity,
                R.anim.anim_fab_from_bottom_appear);
    }

    private void startFabAnimation() {
        addButton.startAnimation(fabAnimation);
    }

    private void updateEmptyState() {
        // Keeps the list and the empty view mutually exclusive: zero items hides the list and
        // shows the placeholder.
        recyclerView.setVisibility(adapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * refreshAll updates progress only, while reloadAll below reloads the adapter's data; both
     * then check the error banner and the storage line again.
     */
    private void refreshAll() {
        adapter.refreshProgress();

        this.errorView.showMessage();

        this.storageSpaceLine.refresh();
    }

    private void reloadAll() {
        adapter.reload();

        this.errorView.showMessage();

        this.storageSpaceLine.refresh();
    }

    private void startUpdates() {
        // Posts without delay, and ListUpdateTask then reposts itself, so calling startUpdates
        // twice without stopUpdates runs two chains at once.
        handler.post(updateTask);
    }

    private void stopUpdates() {
        // Removes any pending post of the task, which ends the chain, since the task reposts
        // itself only when it runs.
        handler.removeCallbacks(updateTask);
    }

    private void registerReceivers() {
        activity.registerReceiver(downloadReceiver, startFilter);
        activity.registerReceiver(downloadReceiver, pauseFilter);
        activity.registerReceiver(downloadReceiver, progressFilter);
        activity.registerReceiver(downloadReceiver, stopFilter);
        activity.registerReceiver(downloadReceiver, resumeFilter);
        activity.registerReceiver(downloadReceiver, errorFilter);
    }

    private void unregisterReceivers() {
        activity.unregisterReceiver(downloadReceiver);
    }

    @Override
    public String getTitle() {
        // Fixed English text, unlike the string resource used for the activity title.
        return "Downloads";
    }

    private class ListChangeObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            updateEmptyState();
        }
    }

    private class DownloadResponseReceiver extends BroadcastReceiver {
        private final String logTag = DownloadResponseReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (isPauseResponse(intent) && isPauseNotSupported(intent)) {
                    Toast.makeText(context, context.getString(R.string.downloadPauseNotSupported), Toast.LENGTH_SHORT).show();

                } else if (isResumeResponse(intent) && isResumeFailed(intent)) {
                    Toast.makeText(context, context.getString(R.string.downloadResumeFailed), Toast.LENGTH_SHORT).show();
                }

                refreshAll();

            } catch (Exception ex) {
                Logger.error(logTag, "Exception while handling msgType: " + intent.getAction(), ex);
            }
        }

        private boolean isPauseResponse(Intent intent) {
            return DownloadBroadcasts.parseResponseType(intent.getAction()) == DownloadBroadcasts.ResponseType.PAUSE_DOWNLOAD_RESP;
        }

        private boolean isPauseNotSupported(Intent intent) throws Exception {
            // Reads the status string under the RESPONSE_STATUS_PARAM extra key;
            // parseResponseStatus is declared to throw, and onReceive catches that.
            String responseStatus = intent.getExtras().getString("RESPONSE_STATUS_PARAM");
            return DownloadBroadcasts.parseResponseStatus(responseStatus) == DownloadBroadcasts.ResponseStatus.PAUSE_NOT_SUPPORTED;
        }

        private boolean isResumeResponse(Intent intent) {
            return DownloadBroadcasts.parseResponseType(intent.getAction()) == DownloadBroadcasts.ResponseType.RESUME_DOWNLOAD_RESP;
        }

        private boolean isResumeFailed(Intent intent) throws Exception {
            String responseStatus = intent.getExtras().getString("RESPONSE_STATUS_PARAM");
            // A resume counts as failed only on an NOK status; any other status shows no toast.
            return DownloadBroadcasts.parseResponseStatus(responseStatus) == DownloadBroadcasts.ResponseStatus.NOK;
        }
    }

    private class AddButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only an http or https URL from the clipboard fills in the dialog; anything else
            // opens an empty one.
            String clipboardText = getClipboardText();

            if (clipboardText != null) {
                AddDownloadDialog.createDialogWithUrl(activity, clipboardText).show();

            } else {
                AddDownloadDialog.createDialog(activity).show();
            }
        }

        private String getClipboardText() {
            ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // No clip, or a clip with zero items, gives null. Only the first item's text is read,
            // and an item without text, such as one carrying only a URI, also gives null.
            if (!clipboardManager.hasPrimaryClip() ||
                    clipboardManager.getPrimaryClip().getItemCount() == 0) {
                return null;
            }

            CharSequence clipboardText = clipboardManager.getPrimaryClip().getItemAt(0).getText();
            if (clipboardText != null) {
                return validateUrl(clipboardText.toString());
            }

            return null;
        }

        private String validateUrl(String url) {
            return UrlUtil.isHttpOrHttps(url) ? url : null;
        }
    }

    private class ListUpdateTask implements Runnable {
        private long lastLogTime = 0;

        @Override
        public void run() {
            // Reschedules first, so the interval counts from the start of this run rather than
            // from the end of the reload.
            handler.postDelayed(updateTask, updateInterval);

            reloadAll();
            logListUpdate();
        }

        private void logListUpdate() {
            // Limits the verbose log to at most once per second, since runs may come as often as
            // every 100 ms.
            if (System.currentTimeMillis() - lastLogTime >= 1000) {
                Logger.verbose(TAG, "DownloadListUpdateTimedTask");
                lastLogTime = System.currentTimeMillis();
            }
        }
    }

    private static class MessageView extends MessageContainer {
        private Context context;

        /**
         * Turns the warning off through AppSettings and hides it; later showMessage calls keep it
         * hidden while isShowPowerSavingMsg returns false.
         */
        private View.OnClickListener powerSaverClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.disablePowerSavingMsg();
                dismissMessage();
            }
        };

        public MessageView(FrameLayout container) {
            super(container);

            this.context = container.getContext();
        }

        @Override
        public void showMessage() {
            if (isPowerSavingWarningNeeded()) {
                showMessageWithAction(R.string.powerSavingOnMsg, R.id.cancelButton, powerSaverClickListener);

            } else {
                hideMessage();
            }
        }

        private boolean isPowerSavingWarningNeeded() {
            // Short-circuits below API level 23 (M), before isBatteryRestricted calls a
            // PowerManager method that exists only from M onward.
            return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && AppSettings.isShowPowerSavingMsg() && isBatteryRestricted();
        }

        @TargetApi(Build.VERSION_CODES.M)
        private boolean isBatteryRestricted() {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            String appPackageName = context.getPackageName();

            // Restricted means the system is applying battery optimizations to this package.
            return !powerManager.isIgnoringBatteryOptimizations(appPackageName);
        }
    }

    private static class ErrorMessageView extends MessageContainer {
        /**
         * Each call to showMessage reads the downloads list from this controller again.
         */
        private DownloadController downloadController = new DownloadController();
        private Context context;

        private View.OnClickListener openSettingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppNavigator.openSettings(context);
            }
        };

        private View.OnClickListener systemSettingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system's general settings screen, not the app's own settings.
                Intent intentOpenSettings = new Intent(android.provider.Settings.ACTION_SETTINGS);
                context.startActivity(intentOpenSettings);
            }
        };

        public ErrorMessageView(FrameLayout container) {
            super(container);

            context = container.getContext();
        }

        /**
         * Checks in priority order: the storage-not-mounted message, then no connection, then a
         * disallowed download connection, then low battery; only the first match is shown.
         */
        @Override
        public void showMessage() {
            List<DownloadItem> downloads = downloadController.getDownloads();

            if (StorageNotMountedMessage.isNeeded()) {
                StorageNotMountedMessage.show(this);

            } else if (isConnectionUnavailable(downloads)) {
                // Each network message needs both the device state and at least one download
                // waiting for network, so being offline with no waiting download shows no network
                // message.
                showMessage(R.string.noConnectionMsg, systemSettingsListener);

            } else if (isDownloadConnectionUnavailable(downloads)) {
                showMessage(R.string.noDownloadConnectionMsg, openSettingsListener);

            } else if (hasBatteryIssue(downloads)) {
                showMessage(R.string.batteryLowMsg, openSettingsListener);

            } else {
                hideMessage();
            }
        }

        private boolean isConnectionUnavailable(List<DownloadItem> downloads) {
            return !ConnectionUtil.isOnline() && hasNetworkError(downloads);
        }

        private boolean isDownloadConnectionUnavailable(List<DownloadItem> downloads) {
            return !ConnectionUtil.isDownloadAllowed() && hasNetworkError(downloads);
        }

        private boolean hasBatteryIssue(List<DownloadItem> downloads) {
            // An empty list yields false, so the battery message appears only while some download
            // is waiting for battery.
            for (DownloadItem download : downloads) {
                if (download.isWaitingForBattery()) {
                    return true;
                }
            }

            return false;
        }

        private boolean hasNetworkError(List<DownloadItem> downloads) {
            for (DownloadItem download : downloads) {
                if (download.isWaitingForNetwork()) {
                    return true;
                }
            }

            return false;
        }
    }
}
