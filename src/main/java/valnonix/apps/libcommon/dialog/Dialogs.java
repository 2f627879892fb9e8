/*
 * Static factories for support-library AlertDialogs built from string resource ids or plain
 * strings. Each factory makes a fresh AlertDialog.Builder, applies the title through the setTitle
 * or setTitleAndIcon helpers, sets the message and buttons, and returns the created dialog without
 * showing it. The value -1 means "none" for title and icon ids, and an icon is applied only
 * together with a non-null title. Buttons that get no action from the caller use
 * NoOpClickListener, so pressing them just closes the dialog.
 */
package valnonix.apps.libcommon.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import valnonix.apps.libcommon.ResourceIds.StringIds;

public class Dialogs {

    /**
     * Resolves the title id through the builder's context. With a title of -1 nothing is set, so
     * the icon is dropped as well.
     */
    public static void setTitleAndIcon(AlertDialog.Builder builder, int title, int icon) {
        if (title != -1) {
            setTitleAndIcon(builder, builder.getContext().getString(title), icon);
        }
    }

    public static void setTitle(AlertDialog.Builder builder, String title) {
        setTitleAndIcon(builder, title, -1);
    }

    /**
     * An icon is never shown on its own: with a null title the icon argument is ignored and the
     * builder is left untouched.
     */
    public static void setTitleAndIcon(AlertDialog.Builder builder, String title, int icon) {
        if (title != null) {
            builder.setTitle(title);
            if (icon != -1) {
                builder.setIcon(icon);
            }
        }
    }

    /**
     * Builds a titled dialog with one OK button that runs listener and no icon. titleId goes
     * straight to getString, so it must name a real resource.
     */
    public static AlertDialog createMessageDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        setTitle(builder, context.getString(titleId));
        builder.setMessage(messageId);
        builder.setPositiveButton(StringIds.okButton, listener);
        return builder.create();
    }

    /**
     * Delegates unchanged to createMessageDialog, so both methods produce identical dialogs.
     */
    public static AlertDialog createInfoDialog(Context context, int titleId, int messageId, DialogInterface.OnClickListener listener) {
        return createMessageDialog(context, titleId, messageId, listener);
    }

    /**
     * Passes -1 for both icon and title, so the dialog shows only the message and an OK button
     * that does nothing beyond closing it.
     */
    public static AlertDialog createOkDialog(Context context, int message) {
        return createButtonDialog(context, -1, -1, message, StringIds.okButton, new NoOpClickListener());
    }

    public static AlertDialog createTipDialog(Context context, int message) {
        // Icon -1 together with the tip title gives a titled dialog that has no icon.
        return createButtonDialog(context, -1, StringIds.tipDialogTitle, message, StringIds.okButton, new NoOpClickListener());
    }

    /**
     * The icon comes before the title in the argument order. Message and caption ids are resolved
     * here, while title and icon may be -1.
     */
    public static AlertDialog createButtonDialog(Context context, int icon, int title, int message, int buttonCaption, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        setTitleAndIcon(builder, title, icon);

        builder.setMessage(context.getString(message));

        builder.setPositiveButton(context.getString(buttonCaption), listener);

        return builder.create();
    }

    public static AlertDialog createTitledDialog(Context context, int icon, int title, int message,
                                                 int okButtonCaption, int noButtonCaption,
                                                 DialogInterface.OnClickListener listener) {
        return createTwoButtonDialog(context, icon, title, message, okButtonCaption, noButtonCaption, listener, new NoOpClickListener());
    }

    public static AlertDialog createTwoButtonDialog(Context context, int icon, int title, int message,
                                                    int okButtonCaption, int noButtonCaption,
                                                    DialogInterface.OnClickListener okListener,
                                                    DialogInterface.OnClickListener noListener) {
        // Resolves all four ids with getString before delegating, so unlike createButtonDialog
        // every id here, the title included, must name a string resource.
        return createTwoButtonDialog(context, icon,
                context.getString(title), context.getString(message),
                context.getString(okButtonCaption), context.getString(noButtonCaption),
                okListener, noListener);
    }

    /**
     * In this String overload a null title skips both the title and the icon. okListener goes on
     * the positive button and noListener on the negative one.
     */
    public static AlertDialog createTwoButtonDialog(Context context, int icon,
                                                 String title, String message,
                                                 String okButtonCaption, String noButtonCaption,
                                                 DialogInterface.OnClickListener okListener,
                                                 DialogInterface.OnClickListener noListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        setTitleAndIcon(builder, title, icon);

        builder.setMessage(message);

        builder.setPositiveButton(okButtonCaption, okListener);
        builder.setNegativeButton(noButtonCaption, noListener);

        return builder.create();
    }

    public static AlertDialog createConfirmDialog(Context context, int message, int okButtonCaption, DialogInterface.OnClickListener listener) {
        return createConfirmDialog(context, context.getString(message), okButtonCaption, listener);
    }

    /**
     * Uses the fixed confirm title, puts the caller's caption and listener on the positive button,
     * and adds a negative button captioned from StringIds.noButton that only closes the dialog.
     */
    public static AlertDialog createConfirmDialog(Context context, String message, int okButtonCaption, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        setTitle(builder, context.getString(StringIds.confirmDialogTitle));

        builder.setMessage(message);

        builder.setPositiveButton(okButtonCaption, listener);
        builder.setNegativeButton(StringIds.noButton, new NoOpClickListener());

        return builder.create();
    }

    /**
     * Empty handler for buttons that should just close the dialog.
     */
    public static class NoOpClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // nothing
        }
    }

    /**
     * Empty implementation of all four DialogCallbacks, for callers that need no notifications.
     */
    public static class NoOpDialogCallbacks implements DialogCallbacks {
        @Override
        public void onShow() {
            // nothing
        }

        @Override
        public void onDismiss() {
            // nothing
        }

        @Override
        public void onCancel() {
            // nothing
        }

        @Override
        public void onReset() {
            // nothing
        }
    }

    public interface DialogCallbacks {
        void onShow();
        void onDismiss();
        void onCancel();
        void onReset();
    }

}
