/*
 * Shows a storage-permission dialog whose title and button texts are fixed resources, with a
 * message that is either the standard summary or a resource id from the caller. The given click
 * listener is passed straight to Dialogs.createTitledDialog along with these texts, and the dialog
 * is shown at once.
 */
package valnonix.apps.libcommon.dialog;

import android.content.Context;
import android.content.DialogInterface;

import valnonix.apps.libcommon.ResourceIds;

public class StoragePermissionDialog {
	private Context context;
	private int messageId;
	private DialogInterface.OnClickListener listener;
	
	public StoragePermissionDialog(Context context, DialogInterface.OnClickListener listener) {
		this(context, ResourceIds.StringIds.storagePermissionNeededDialogSummary, listener);
	}
	
	public StoragePermissionDialog(Context context, int messageId, DialogInterface.OnClickListener listener) {
		this.context = context;
		this.messageId = messageId;
		this.listener = listener;
	}
	
	/**
	 * Shows dialog.
	 */

	public void show() {
		Dialogs.createTitledDialog(context, -1,
			ResourceIds.StringIds.storagePermissionNeededDialogTitle,
			messageId,
			ResourceIds.StringIds.storagePermissionNeededDialogPositiveButton,
			ResourceIds.StringIds.storagePermissionNeededDialogNegativeButton,
			listener)
		.show();
	}
}
