/*
 * Builds AlertDialogs that can hide the soft keyboard when they are dismissed while still running
 * the caller's own dismiss listener. The constructor installs InternalDismissListener on the
 * parent builder. The overridden setOnDismissListener only stores the caller's listener, so the
 * internal one is never replaced. On dismiss, the keyboard is hidden first if the flag is set at
 * that moment, and then the stored listener runs.
 */
package valnonix.apps.libcommon.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import valnonix.apps.libcommon.keyboard.KeyboardHelper;

public class DismissAwareBuilder extends AlertDialog.Builder {

    private Activity activity;
    private boolean hideKeyboardOnDismiss = false;

    private DialogInterface.OnDismissListener dismissListener;

    public DismissAwareBuilder(Activity activity) {
        super(activity);
        this.activity = activity;

        super.setOnDismissListener(new InternalDismissListener());
    }

    public AlertDialog.Builder setHideKeyboardOnDismiss(boolean hideKeyboardOnDismiss) {
        this.hideKeyboardOnDismiss = hideKeyboardOnDismiss;
        return this;
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
        return this;
    }

    private class InternalDismissListener implements DialogInterface.OnDismissListener {

        @Override
        public void onDismiss(DialogInterface dialog) {
            if(hideKeyboardOnDismiss) new KeyboardHelper(activity).hideKeyboardDelayed(activity.getWindow().getDecorView());

            if(dismissListener != null) dismissListener.onDismiss(dialog);
        }

    }

}
