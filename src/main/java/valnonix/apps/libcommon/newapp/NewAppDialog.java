/*
 * Shows the new-app dialog at most once. It returns early unless a URL is stored and the dialog
 * has not yet been shown. Otherwise it shows the dialog, marks it shown and notifies the listener,
 * which also receives the button clicks.
 */
package valnonix.apps.libcommon.newapp;

import android.content.Context;
import android.content.DialogInterface;

import valnonix.apps.libcommon.ResourceIds;
import valnonix.apps.libcommon.dialog.Dialogs;

public class NewAppDialog {
	public interface NewAppDialogListener extends DialogInterface.OnClickListener {
		void onNewAppDialogShown();
	}

	public static void showNewAppDialog(Context context, NewAppChecker checker, NewAppDialogListener dialogListener) {
		if (!checker.hasNewAppUrl()) {
			return;
		}
		if (checker.isDialogShown()) {
			return;
		}
		Dialogs.createTitledDialog(
				context,
				-1,
				ResourceIds.StringIds.newAppVersionDialogTitle,
				ResourceIds.StringIds.newAppVersionDialogSummary,
				ResourceIds.StringIds.newAppVersionDialogPositiveButton,
				ResourceIds.StringIds.newAppVersionDialogNegativeButton,
				dialogListener)
				.show();
		checker.markDialogShown();
		dialogListener.onNewAppDialogShown();
	}
}
