/*
 * Builds the browser's AlertDialogs: a bookmark editor that validates its fields and saves to the
 * bookmark table, prompts that answer WebView HTTP auth and geolocation requests, and item menus
 * for links, image links, images, email addresses and phone numbers. Each menu pairs a label
 * builder with a private listener: the label order fixes the item positions, and the listener's
 * switch maps the clicked position to an action, so the two must change together. The listeners
 * share BaseDialogListener for the activity and clipboard copying. Dialogs are returned unshown,
 * and the caller decides when to show them.
 */
package valnonix.apps.vd.viewcontainer.internal.webbrowser.dialogs;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.dialog.DismissAwareBuilder;
import valnonix.apps.libcommon.dialog.Dialogs.DialogCallbacks;
import valnonix.apps.libcommon.dialog.Dialogs.NoOpClickListener;
import valnonix.apps.libcommon.form.FormHelper;
import valnonix.apps.libcommon.form.LayoutErrorWatcher;
import valnonix.apps.libcommon.intent.IntentHelper;
import valnonix.apps.libcommon.uri.MailToUtil;
import valnonix.apps.libcommon.uri.TelUtil;
import valnonix.apps.libcommon.uri.UrlUtil;
import valnonix.apps.vd.R;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.helper.DownloadDialogs;
import valnonix.apps.vd.helper.UrlFileUtils;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.viewcontainer.internal.webbrowser.host.TabManager;

public class DialogFactory {

    /**
     * Builds an editor prefilled with the bookmark's title and url. info is changed in place and
     * written through updateBookmark only after both fields pass validation. Callbacks fire in a
     * fixed order: a save calls onShow and then onReset through the dismiss, the negative button
     * calls onDismiss and then onReset, and any other dismiss calls only onReset.
     */
    public static AlertDialog createBookmarkEditDialog(final Activity activity, final Bookmark info,
                                                       final DialogCallbacks callbacks) {
        DismissAwareBuilder builder = new DismissAwareBuilder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.browser_vc_dialog_bookmark_edit, null);
        final TextInputLayout nameLayout = layout.findViewById(R.id.nameInputLayout);
        final EditText name = nameLayout.findViewById(R.id.name);
        final TextInputLayout urlLayout = layout.findViewById(R.id.urlInputLayout);
        final EditText url = urlLayout.findViewById(R.id.url);

        name.setText(info.getTitle());
        // Each field reports its text changes to a LayoutErrorWatcher bound to its own
        // TextInputLayout, the same layout that getRequiredText later receives with its error
        // message.
        name.addTextChangedListener(new LayoutErrorWatcher(nameLayout));
        url.setText(info.getUrl());
        url.addTextChangedListener(new LayoutErrorWatcher(urlLayout));

        builder.setTitle(R.string.browserViewContainerBookmarkEditDialogTitle);
        // Hides the keyboard on every dismiss, whether saved, cancelled or closed by back or
        // outside touch.
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(layout);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callbacks.onReset();
            }
        });
        // NoOpClickListener only makes the button appear. The real handler is set in the
        // OnShowListener below, and it replaces the default click handling that would close the
        // dialog on any press.
        builder.setPositiveButton(R.string.browserViewContainerBookmarkEditDialogPositiveButton, new NoOpClickListener());
        builder.setNegativeButton(R.string.browserViewContainerBookmarkEditDialogNegativeButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.onDismiss();
                    }
                });

        final AlertDialog dialog = builder.create();
        // The button is fetched when the dialog is shown, and a View.OnClickListener is set
        // directly on it. This bypasses AlertDialog's dismiss-on-click, so a failed validation
        // leaves the dialog open with the error visible.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The name is checked before the url, so an empty name ends the click
                        // before the url is looked at. A null result returns without saving or
                        // dismissing.
                        String nameText = FormHelper.getRequiredText(activity, name, nameLayout,
                                R.string.browserViewContainerBookmarkEditDialogNoNameErrorMsg);
                        if (nameText == null) {
                            return;
                        }
                        String urlText = FormHelper.getRequiredText(activity, url, urlLayout,
                                R.string.browserViewContainerBookmarkEditDialogNoUrlErrorMsg);
                        if (urlText == null) {
                            return;
                        }

                        // Both setters run only after both checks pass, so a rejected save never
                        // leaves info half-changed.
                        info.setTitle(nameText);
                        info.setUrl(urlText);
                        AppDatabase.getBookmarks().updateBookmark(info);

                        // onShow runs before dismiss, so it always comes before the onReset that
                        // the dismiss listener fires.
                        callbacks.onShow();
                        dialogInterface.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Asks for credentials for a WebView HTTP auth request, with a summary that names the host and
     * realm. The positive button hands the typed values to the handler, and the negative button
     * cancels the request.
     */
    public static AlertDialog createHttpAuthDialog(final Activity activity,
                                                   final String host, final String realm, final HttpAuthHandler handler) {
        DismissAwareBuilder builder = new DismissAwareBuilder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.browser_vc_dialog_http_auth, null);

        final EditText username = layout.findViewById(R.id.username);
        final EditText password = layout.findViewById(R.id.password);

        builder.setTitle(R.string.browserViewContainerHttpAuthDialogTitle);
        builder.setMessage(getHttpAuthSummary(activity, host, realm));
        builder.setHideKeyboardOnDismiss(true);
        builder.setView(layout);

        builder.setPositiveButton(R.string.browserViewContainerHttpAuthDialogPositiveButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The fields are read at click time, so whatever is typed when the button
                        // is pressed is sent, including empty strings.
                        handler.proceed(username.getText().toString(), password.getText().toString());
                    }
                });
        builder.setNegativeButton(R.string.browserViewContainerHttpAuthDialogNegativeButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });

        return builder.create();
    }

    /**
     * Uses a plain AlertDialog.Builder instead of DismissAwareBuilder, because this dialog has no
     * input view or keyboard, only a message and two buttons.
     */
    public static AlertDialog createGeolocationDialog(Context context, final String origin,
                                                      final GeolocationPermissions.Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(getGeolocationSummary(context, origin));
        builder.setPositiveButton(R.string.browserViewContainerGeolocationDialogPositiveButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In GeolocationPermissions.Callback.invoke, the second argument grants or
                        // denies access and the third asks WebView to retain the decision for this
                        // origin. Both answers pass true, so both are remembered.
                        callback.invoke(origin, true, true);
                    }
                });
        builder.setNegativeButton(R.string.browserViewContainerGeolocationDialogNegativeButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.invoke(origin, false, true);
                    }
                });

        return builder.create();
    }

    /**
     * host and realm fill the summary string's format arguments in that order.
     */
    private static String getHttpAuthSummary(Context context, String host, String realm) {
        return context.getString(R.string.browserViewContainerHttpAuthDialogSummary, host, realm);
    }

    private static String getGeolocationSummary(Context context, String origin) {
        String host = UrlUtil.removeTrailingSlashes(UrlUtil.stripScheme(origin));
        return context.getString(R.string.browserViewContainerGeolocationDialogSummary, host);
    }

    /**
     * The title shows linkUrl, and both the item builder and the listener get linkUrl, so the
     * optional watch entry is added and handled for the same url.
     */
    public static AlertDialog createLinkDialog(final Activity activity, TabManager tabs,
                                               final String linkText, final String linkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(linkUrl);
        // setItems passes the clicked row's position as which to onClick, so the list from
        // getLinkItems defines what each case in LinkDialogListener means.
        builder.setItems(getLinkItems(activity, linkUrl), new LinkDialogListener(activity, tabs, linkText, linkUrl));

        return builder.create();
    }

    /**
     * The title and the optional watch entry depend on linkUrl, not imageUrl; imageUrl is used
     * only by the image-specific actions.
     */
    public static AlertDialog createImageLinkDialog(final Activity activity, TabManager tabs,
                                                    final String imageUrl, final String linkUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(linkUrl);
        builder.setItems(getImageLinkItems(activity, linkUrl), new ImageLinkDialogListener(activity, tabs, imageUrl, linkUrl));

        return builder.create();
    }

    /**
     * Unlike the link menus, the title is a caller-given string, not a url, and the item list is
     * fixed.
     */
    public static AlertDialog createImageDialog(final Activity activity, TabManager tabs,
                                                String title, final String imageUrl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setItems(getImageItems(activity), new ImageDialogListener(activity, tabs, imageUrl));

        return builder.create();
    }

    /**
     * The menu is titled with the address exactly as passed. The listener decides which actions
     * transform it.
     */
    public static AlertDialog createEmailDialog(final Activity activity, final String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(address);
        builder.setItems(getEmailItems(activity), new EmailDialogListener(activity, address));

        return builder.create();
    }

    public static AlertDialog createPhoneDialog(final Activity activity, final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(number);
        builder.setItems(getPhoneItems(activity), new PhoneDialogListener(activity, number));

        return builder.create();
    }

    /**
     * Builds the labels for LinkDialogListener in switch order. Positions 0 to 4 are always
     * present. The watch entry at position 5 is appended only when UrlFileUtils reports a video or
     * audio file, so case 5 can be clicked only then.
     */
    private static CharSequence[] getLinkItems(Context context, String linkUrl) {
        // A capacity of 16 is more than either list builder ever adds (at most 6 here and 9
        // below), so the list never grows.
        List<CharSequence> list = new ArrayList<>(16);
        list.add(context.getString(R.string.browserViewContainerHandleLinkDialogOpenInNewTab));
        list.add(context.getString(R.string.browserViewContainerHandleLinkDialogCopyLinkAddress));
        list.add(context.getString(R.string.browserViewContainerHandleLinkDialogCopyLinkText));
        list.add(context.getString(R.string.browserViewContainerHandleLinkDialogDownloadLink));
        list.add(context.getString(R.string.browserViewContainerHandleLinkDialogShareLink));
        if (UrlFileUtils.isVideoOrAudioFile(linkUrl)) {
            list.add(context.getString(R.string.browserViewContainerHandleLinkDialogWatchLink));
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    /**
     * Follows the same pattern as getLinkItems: eight fixed entries at positions 0 to 7, and a
     * watch entry at 8 only when the link target is a video or audio file.
     */
    private static CharSequence[] getImageLinkItems(Context context, String linkUrl) {
        List<CharSequence> list = new ArrayList<>(16);
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogOpenInNewTab));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogShowImageInNewTab));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogShowImageInCurrentTab));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogCopyLinkAddress));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogCopyImageAddress));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogDownloadLink));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogDownloadImage));
        list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogShareLink));
        if (UrlFileUtils.isVideoOrAudioFile(linkUrl)) {
            list.add(context.getString(R.string.browserViewContainerHandleImageLinkDialogWatchLink));
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    /**
     * Five fixed entries, matching cases 0 to 4 of ImageDialogListener.
     */
    private static CharSequence[] getImageItems(Context context) {
        return new CharSequence[]{
                context.getString(R.string.browserViewContainerHandleImageDialogShowImageInNewTab),
                context.getString(R.string.browserViewContainerHandleImageDialogShowImageInCurrentTab),
                context.getString(R.string.browserViewContainerHandleImageDialogCopyImageAddress),
                context.getString(R.string.browserViewContainerHandleImageDialogDownloadImage),
                context.getString(R.string.browserViewContainerHandleImageDialogShareLink)};
    }

    /**
     * Three fixed entries, matching cases 0 to 2 of EmailDialogListener.
     */
    private static CharSequence[] getEmailItems(Context context) {
        return new CharSequence[]{
                context.getString(R.string.browserViewContainerHandleEmailDialogSendMessage),
                context.getString(R.string.browserViewContainerHandleEmailDialogAddToContacts),
                context.getString(R.string.browserViewContainerHandleEmailDialogCopyAddress)};
    }

    /**
     * Four fixed entries, matching cases 0 to 3 of PhoneDialogListener.
     */
    private static CharSequence[] getPhoneItems(Context context) {
        return new CharSequence[]{
                context.getString(R.string.browserViewContainerHandlePhoneDialogCall),
                context.getString(R.string.browserViewContainerHandlePhoneDialogSendMessage),
                context.getString(R.string.browserViewContainerHandlePhoneDialogAddToContacts),
                context.getString(R.string.browserViewContainerHandlePhoneDialogCopyNumber)};
    }

    /**
     * Keeps the tab manager and both link strings so that a later menu click can act on them.
     */
    private static class LinkDialogListener extends BaseDialogListener {
        private TabManager tabManager;
        private String linkText;
        private String linkUrl;

        public LinkDialogListener(Activity activity, TabManager tabManager, String linkText, String linkUrl) {
            super(activity);
            this.tabManager = tabManager;
            this.linkUrl = linkUrl;
            this.linkText = linkText;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positions outside 0 to 5 match no case and do nothing.
            switch (which) {
                case 0:
                    openInNewTab();
                    break;
                case 1:
                    copyLinkAddress();
                    break;
                case 2:
                    copyLinkText();
                    break;
                case 3:
                    downloadLink();
                    break;
                case 4:
                    shareLink();
                    break;
                case 5:
                    watchLink();
                    break;
            }
        }

        private void openInNewTab() {
            tabManager.addTabWithUrl(linkUrl);
        }

        private void copyLinkAddress() {
            copyToClipboard(linkUrl);
        }

        private void copyLinkText() {
            // Copies the link's visible text, which the caller passes separately from its url.
            copyToClipboard(linkText);
        }

        private void downloadLink() {
            DownloadDialogs.showDownloadDialog(activity, linkUrl);
        }

        private void shareLink() {
            IntentHelper.shareLink(activity, linkUrl);
        }

        private void watchLink() {
            IntentHelper.openVideo(activity, linkUrl);
        }
    }

    /**
     * Some actions here use linkUrl (open, copy link, download link, share, watch), and others use
     * imageUrl (show the image in a new or current tab, copy the image address, download the
     * image).
     */
    private static class ImageLinkDialogListener extends BaseDialogListener {
        private TabManager tabManager;
        private String linkUrl;
        private String imageUrl;

        public ImageLinkDialogListener(Activity activity, TabManager tabManager, String imageUrl, String linkUrl) {
            super(activity);
            this.tabManager = tabManager;
            this.linkUrl = linkUrl;
            this.imageUrl = imageUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positions outside 0 to 8 match no case and do nothing; case 8 exists only when
            // getImageLinkItems appended the watch entry.
            switch (which) {
                case 0:
                    openInNewTab();
                    break;
                case 1:
                    openImageInNewTab();
                    break;
                case 2:
                    openImageInCurrentTab();
                    break;
                case 3:
                    copyLinkAddress();
                    break;
                case 4:
                    copyImageAddress();
                    break;
                case 5:
                    downloadLink();
                    break;
                case 6:
                    downloadImage();
                    break;
                case 7:
                    shareLink();
                    break;
                case 8:
                    watchLink();
                    break;
            }
        }

        private void openInNewTab() {
            tabManager.addTabWithUrl(linkUrl);
        }

        private void openImageInNewTab() {
            tabManager.addTabWithUrl(imageUrl);
        }

        private void openImageInCurrentTab() {
            tabManager.loadUrl(imageUrl);
        }

        private void copyLinkAddress() {
            copyToClipboard(linkUrl);
        }

        private void copyImageAddress() {
            copyToClipboard(imageUrl);
        }

        private void downloadLink() {
            DownloadDialogs.showDownloadDialog(activity, linkUrl);
        }

        private void downloadImage() {
            DownloadDialogs.showDownloadDialog(activity, imageUrl);
        }

        private void shareLink() {
            IntentHelper.shareLink(activity, linkUrl);
        }

        private void watchLink() {
            IntentHelper.openVideo(activity, linkUrl);
        }
    }

    /**
     * Every action in this listener works on imageUrl. Sharing goes through
     * IntentHelper.shareLink, the same call the link menus use.
     */
    private static class ImageDialogListener extends BaseDialogListener {
        private TabManager tabManager;
        private String imageUrl;

        public ImageDialogListener(Activity activity, TabManager tabManager, String imageUrl) {
            super(activity);
            this.tabManager = tabManager;
            this.imageUrl = imageUrl;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    openInNewTab();
                    break;
                case 1:
                    openInCurrentTab();
                    break;
                case 2:
                    copyImageAddress();
                    break;
                case 3:
                    downloadImage();
                    break;
                case 4:
                    shareImage();
                    break;
            }
        }

        private void openInNewTab() {
            tabManager.addTabWithUrl(imageUrl);
        }

        private void openInCurrentTab() {
            tabManager.loadUrl(imageUrl);
        }

        private void copyImageAddress() {
            copyToClipboard(imageUrl);
        }

        private void downloadImage() {
            DownloadDialogs.showDownloadDialog(activity, imageUrl);
        }

        private void shareImage() {
            // The image is shared as a link to its url through shareLink.
            IntentHelper.shareLink(activity, imageUrl);
        }
    }

    /**
     * Maps positions 0 to 2 to send, add contact and copy, in the order getEmailItems lists them.
     */
    private static class EmailDialogListener extends BaseDialogListener {

        private String address;

        public EmailDialogListener(Activity activity, String address) {
            super(activity);
            this.address = address;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    sendMessage();
                    break;
                case 1:
                    addToContacts();
                    break;
                case 2:
                    copyAddress();
                    break;
            }
        }

        private void sendMessage() {
            IntentHelper.sendEmail(activity, address);
        }

        private void addToContacts() {
            // addContact receives null as its second argument and the address as its third.
            // PhoneDialogListener passes the number second and null third.
            IntentHelper.addContact(activity, null, address);
        }

        private void copyAddress() {
            // Only the copy action passes address through MailToUtil.getTo. Sending and adding a
            // contact receive address unchanged.
            copyToClipboard(MailToUtil.getTo(address));
        }
    }

    /**
     * Maps positions 0 to 3 to call, SMS, add contact and copy, in the order getPhoneItems lists
     * them.
     */
    private static class PhoneDialogListener extends BaseDialogListener {

        private String number;

        public PhoneDialogListener(Activity activity, String number) {
            super(activity);
            this.number = number;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case 0:
                    call();
                    break;
                case 1:
                    sendMessage();
                    break;
                case 2:
                    addToContacts();
                    break;
                case 3:
                    copyNumber();
                    break;
            }
        }

        private void call() {
            IntentHelper.dialNumber(activity, number);
        }

        private void sendMessage() {
            IntentHelper.sendSms(activity, number);
        }

        private void addToContacts() {
            IntentHelper.addContact(activity, number, null);
        }

        private void copyNumber() {
            // Only the copy action passes number through TelUtil.getNumber; the other actions get
            // number unchanged.
            copyToClipboard(TelUtil.getNumber(number));
        }
    }

    /**
     * Shared base for the menu listeners. It holds the activity used to start intents and download
     * dialogs, and it copies text to the system clipboard.
     */
    private static abstract class BaseDialogListener implements DialogInterface.OnClickListener {
        protected Activity activity;

        public BaseDialogListener(Activity activity) {
            this.activity = activity;
        }

        protected void copyToClipboard(String text) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is empty. setPrimaryClip puts this text on the clipboard in place of
            // whatever was there.
            ClipData clip = ClipData.newPlainText("", text);
            clipboard.setPrimaryClip(clip);
        }
    }
}
