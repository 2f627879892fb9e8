/*
 * Drives AddDownloadDialog on a plain Robolectric activity, showing it and clicking its buttons,
 * and idles the main looper after each step so posted UI work completes. It checks that an empty
 * URL keeps the dialog open with an error on the input layout, and that the neutral button starts
 * a VIEW intent for the typed URL without closing the dialog.
 */
package valnonix.apps.vd.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valnonix.apps.vd.R;

@RunWith(RobolectricTestRunner.class)
public class AddDownloadDialogTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void emptyUrlShowsTheErrorInTheFieldAndTheDialogStaysOpen() {
        AlertDialog dialog = AddDownloadDialog.createDialog(activity);
        // show comes before getButton, which returns null until the dialog has been created and
        // shown.
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextInputLayout layout = (TextInputLayout) dialog.findViewById(R.id.urlInputLayout);
        assertEquals(activity.getString(R.string.addDownloadDialogNoUrlErrorMsg), layout.getError());
        assertTrue(dialog.isShowing());

        // typing into the field takes the error away
        ((EditText) dialog.findViewById(R.id.url)).setText("h");
        assertNull(layout.getError());
    }

    @Test
    public void neutralButtonOpensTheTypedUrlAndTheDialogStaysOpen() {
        AlertDialog dialog = AddDownloadDialog.createDialogWithUrl(activity, "https://example.com/files/clip.mp4");
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // ShadowActivity records started intents; the next one is the intent the neutral click
        // launched.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/files/clip.mp4", opened.getData().toString());
        assertTrue(dialog.isShowing());
    }
}
