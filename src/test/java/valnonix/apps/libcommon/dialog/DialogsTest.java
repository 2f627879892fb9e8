/*
 * Checks StoragePermissionDialog's text and buttons, and that its listener hears only the positive
 * button. A negative click dismisses the dialog without a report.
 */
package valnonix.apps.libcommon.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.libcommon.R;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest
{
    @Test
    public void permissionDialogReportsOnlyThePositiveButton()
    {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        final List<Integer> clicks = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };

        new StoragePermissionDialog(activity, listener).show();
        // The dialog is taken from Robolectric's record of the latest shown dialog, not from the
        // class under test.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.storagePermissionNeededDialogSummary),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.storagePermissionNeededDialogPositiveButton),
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Dismisses the dialog. Any click reaching the listener here would show up in clicks
        // below.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dismissal is posted to the main looper, so it has to run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        // A fresh dialog, because the first one is already dismissed.
        new StoragePermissionDialog(activity, listener).show();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry, the positive button: the earlier negative click added nothing.
        assertEquals("[" + DialogInterface.BUTTON_POSITIVE + "]", clicks.toString());
    }
}
