/*
 * Builds the dialog in which the user enters a URL and an optional filename, then queues a
 * download, opens the URL in another app, or cancels. The public factories all lead to
 * createDialogFull, which prefills the fields and wires the buttons once the dialog is shown. On
 * the positive button a plain URL is queued at once, while an M3U8 URL is fetched through
 * PlaylistLoader. A master playlist opens a quality chooser built by createMediaSelectionDialog, a
 * media playlist is queued directly, and a load error is reported. The DialogCallbacks get onShow,
 * onCancel or onDismiss from the buttons, and onReset on each dismissal.
 */
package valnonix.apps.vd.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import valnonix.apps.libcommon.dialog.DismissAwareBuilder;
import valnonix.apps.libcommon.dialog.Dialogs;
import valnonix.apps.libcommon.dialog.Dialogs.DialogCallbacks;
import valnonix.apps.libcommon.dialog.Dialogs.NoOpClickListener;
import valnonix.apps.libcommon.dialog.Dialogs.NoOpDialogCallbacks;
import valnonix.apps.libcommon.form.FormHelper;
import valnonix.apps.libcommon.form.LayoutErrorWatcher;
import valnonix.apps.libcommon.intent.IntentHelper;
import valnonix.apps.libcommon.file.FileUtils;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.helper.M3u8ErrorHandler;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.m3u8.MediaListParser;
import valnonix.apps.vd.m3u8.PlaylistLoader;
import valnonix.apps.vd.media.MasterPlaylist;
import valnonix.apps.vd.media.MediaPlaylist;

public class AddDownloadDialog {

    /**
     * Static factory holder; not meant to be instantiated.
     */
    private AddDownloadDialog() {}

    public static AlertDialog createDialog(Activity activity) {
        return createDialogWithUrl(activity, "");
    }

    public static AlertDialog createDialogWithUrl(Activity activity, String url) {
        return createDialogWithUrlAndName(activity, "", url);
    }

    private static final String TAG = "AddDownloadDialog";

    public static AlertDialog createDialogWithUrlAndName(Activity activity, String name, String url) {
        // Passes -1 as the icon id and no-op callbacks, so the caller is not told of button
        // presses or dismissal.
        return createDialogFull(activity, -1, name, url, new NoOpDialogCallbacks());
    }

    public static AlertDialog createDialogForUrl(Activity activity, int iconResId, String url, DialogCallbacks callbacks) {
        // The filename field is prefilled from the URL by UrlFileUtils.resolveFileName; if that
        // gives null or empty, fillFields falls back to a name built from the URL path.
        return createDialogFull(activity, iconResId, UrlFileUtils.resolveFileName(url), url, callbacks);
    }

    public static AlertDialog createDialogFull(final Activity activity, int iconResId, String filename, String url, final DialogCallbacks callbacks)
    {
        final DismissAwareBuilder builder = new DismissAwareBuilder(activity);
        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_add_download, null);

        final TextInputLayout layout = view.findViewById(R.id.urlInputLayout);

        final EditText filenameField = view.findViewById(R.id.filename);
        // The URL field lives inside the TextInputLayout; the watcher here and
        // FormHelper.getRequiredText below are both given that same layout.
        final EditText urlField = layout.findViewById(R.id.url);
        urlField.addTextChangedListener(new LayoutErrorWatcher(layout));

        fillFields(filenameField, urlField, filename, url);

        Dialogs.setTitleAndIcon(builder, activity.getString(R.string.addDownloadDialogTitle), iconResId);
        // Hides the keyboard when the dialog is dismissed, however it closes.
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(view);
        // Runs on every dismissal: after the negative button, after a plain URL is queued, from
        // closeDialog, and when the quality chooser closes. On the negative path, onReset
        // therefore follows onDismiss.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callbacks.onReset();
            }
        });

        // Placeholder listeners make the dialog create the positive and neutral buttons. Their
        // real handlers are set in onShow as View listeners, which replace the dialog's own click
        // handling and so keep the dialog open when URL validation fails.
        builder.setPositiveButton(R.string.addDownloadDialogPositiveButton, new NoOpClickListener());

        builder.setNeutralButton(R.string.addDownloadDialogNeutralButton, new NoOpClickListener());

        // Only this button keeps a builder-level listener, so the dialog's automatic dismissal
        // after a click applies to it alone.
        builder.setNegativeButton(R.string.addDownloadDialogNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callbacks.onDismiss();
            }
        });

        final AlertDialog dialog = builder.create();
        // getButton can only return the buttons once the dialog is shown, so their handlers are
        // attached here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // May be empty; addDownload then leaves the name to the controller.
                        String filename = filenameField.getText().toString();

                        // Null means the URL field was empty; nothing is queued and the dialog
                        // stays open.
                        String url = FormHelper.getRequiredText(activity, urlField, layout, R.string.addDownloadDialogNoUrlErrorMsg);
                        if (url == null) {
                            return;
                        }

                        // M3U8 URLs load asynchronously: the dialog is only hidden until the
                        // playlist is handled, so its dismissal (which may finish the activity)
                        // comes after the download is queued or the quality chooser is closed.
                        handleUrl(filename, url);
                        // onShow is reported once handling has begun; for an M3U8 URL the playlist
                        // is still loading at this point.
                        callbacks.onShow();

                        if (UrlFileUtils.isM3u8File(url)) {
                            // Hiding instead of dismissing defers onReset until closeDialog or the
                            // chooser dismisses the dialog.
                            dialog.hide();
                        } else {
                            dialogInterface.dismiss();
                        }
                    }

                    private void handleUrl(final String filename, final String url) {
                        // Non-M3U8 URLs are queued at once; the others are fetched as playlists
                        // first.
                        if (!UrlFileUtils.isM3u8File(url)) {
                            addDownload(filename, url);
                            return;
                        }

                        // The listener is called from the task's onPostExecute on the main thread,
                        // so it can show dialogs.
                        new PlaylistLoader().loadAsync(url, new PlaylistLoader.PlaylistListener() {
                            @Override
                            public void onMasterPlaylist(String url, MasterPlaylist playlist, Object context) {
                                // When the activity is finishing, no chooser is shown and the
                                // hidden dialog goes away with the activity.
                                if (!activity.isFinishing()) {
                                    showMediaSelectionDialog(activity, url, playlist, dialog);
                                }
                            }

                            @Override
                            public void onMediaPlaylist(String url, MediaPlaylist playlist, Object context) {
                                // A media playlist is queued as is, under the typed filename, not
                                // resolved to one stream.
                                addDownload(filename, url);
                                closeDialog();
                            }

                            @Override
                            public void onError(String url, PlaylistLoader.PlaylistError error, Object context) {
                                // The error is shown first, then the hidden dialog is dismissed so
                                // that onReset runs.
                                M3u8ErrorHandler.showParseError(activity, TAG, url, error);
                                closeDialog();
                            }
                        });
                    }

                    // The hidden dialog is gone with its activity once that finishes.
                    private void closeDialog() {
                        if (!activity.isFinishing()) {
                            dialog.dismiss();
                        }
                    }

                    private void addDownload(final String filename, final String url) {
                        DownloadController controller = new DownloadController();
                        // An empty filename selects the one-argument addDownload, leaving the name
                        // to the controller.
                        boolean filenameNotEmpty = filename.length() > 0;
                        if (filenameNotEmpty) {
                            controller.addDownload(filename, url);
                        } else {
                            controller.addDownload(url);
                        }
                    }
                });

                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same required-URL check as the positive button; an empty field stops
                        // here with the dialog still open.
                        String url = FormHelper.getRequiredText(activity, urlField, layout, R.string.addDownloadDialogNoUrlErrorMsg);
                        if (url == null) {
                            return;
                        }

                        // The dialog is not dismissed here; it stays open after the URL is opened
                        // and onCancel is reported.
                        openUrl(activity, url);
                        callbacks.onCancel();
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Media URLs may be relative to the playlist, so they are resolved against its URL before
     * queuing; the typed filename is not used here. The add-download dialog is dismissed when the
     * chooser closes.
     */
    private static void showMediaSelectionDialog(Activity activity, final String playlistUrl, MasterPlaylist playlist, final AlertDialog addDialog) {
        // The callback runs from the chooser's positive button with the item checked there.
        AlertDialog dialog = createMediaSelectionDialog(activity, playlist, new SelectionCallback() {
            @Override
            public void onMediaSelected(MediaListParser.MediaItem mediaItem) {
                new DownloadController().addDownload(UrlUtil.resolveIfRelative(playlistUrl, mediaItem.url));
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface chooser) {
                // The add-download dialog was only hidden, so dismissing it here fires its dismiss
                // listener and onReset.
                addDialog.dismiss();
            }
        });
        dialog.show();
    }

    public static AlertDialog createMediaSelectionDialog(Activity activity, MasterPlaylist playlist, SelectionCallback callback) {
        // The parser drops entries that have neither a resolution nor a bitrate, so this list can
        // be shorter than the playlist.
        List<MediaListParser.MediaItem> mediaItems = new MediaListParser(activity).parseMediaItems(playlist);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        MediaChoiceListener listener = new MediaChoiceListener(mediaItems, callback);

        builder.setTitle(R.string.m3u8SelectMediaListDialogTitle);
        // Item 0 starts checked, matching MediaChoiceListener's initial index, so pressing the
        // positive button without a tap picks the first item.
        builder.setSingleChoiceItems(buildMediaLabels(mediaItems), 0, listener);
        builder.setPositiveButton(R.string.m3u8SelectMediaListDialogPositiveButton, listener);
        builder.setNegativeButton(R.string.m3u8SelectMediaListDialogNegativeButton, listener);

        return builder.create();
    }

    /**
     * Handles both the item list and the two buttons: item taps arrive with their index, and
     * button presses with the negative DialogInterface.BUTTON_* constants.
     */
    private static class MediaChoiceListener implements DialogInterface.OnClickListener {

        private int selectedIndex = 0;
        private List<MediaListParser.MediaItem> items;
        private SelectionCallback callback;

        public MediaChoiceListener(List<MediaListParser.MediaItem> mediaItems, SelectionCallback callback) {
            this.items = mediaItems;
            this.callback = callback;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Example: tapping the third item stores 2; a later positive press (BUTTON_POSITIVE,
            // -1) passes items.get(2) to the callback.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    callback.onMediaSelected(items.get(selectedIndex));
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
                default:
                    selectedIndex = which;
                    break;
            }
        }
    }

    public interface SelectionCallback {
        void onMediaSelected(MediaListParser.MediaItem mediaItem);
    }


    /**
     * Labels keep the list order, so label i describes items.get(i), the index the listener reads.
     */
    private static CharSequence[] buildMediaLabels(List<MediaListParser.MediaItem> mediaItems) {
        CharSequence[] list = new CharSequence[mediaItems.size()];
        for (int i = 0; i < mediaItems.size(); i++) {
            list[i] = mediaItems.get(i).description;
        }
        return list;
    }

    private static void fillFields(EditText filenameField, EditText urlField, String filename, String url) {
        // A null or empty filename is replaced by one derived from the URL's path.
        if(filename == null || filename.length() == 0) {
            filename = FileUtils.toFileName(UrlUtil.getPath(url));
        }

        filenameField.setText(filename != null ? filename : "");
        urlField.setText(url != null ? url : "");
    }

    private static void openUrl(Activity activity, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }

        if (UrlFileUtils.isVideoOrAudioFile(url)) {
            IntentHelper.openVideo(activity, url);
        } else {
            IntentHelper.openUri(activity, url);
        }
    }
}
