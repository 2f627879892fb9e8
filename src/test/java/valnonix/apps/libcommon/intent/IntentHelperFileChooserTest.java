/*
 * Calls IntentHelper.openFileChooser with a launcher whose every launch throws
 * ActivityNotFoundException. It checks that the page's result callback is then invoked exactly
 * once, with a cancel code and no data.
 */
package valnonix.apps.libcommon.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.libcommon.activity.launcher.ActivityLauncher;

/**
 * A page's file upload with no app to choose a file is answered (cancelled), so the page can ask
 * again. Needs IntentHelper in the build (the libcommon issue).
 */
@RunWith(RobolectricTestRunner.class)
public class IntentHelperFileChooserTest {

    @Test
    public void chooserWithNoAppAnswersThePageWithACancel() {
        // One-element arrays let the anonymous callback write its results. Each starts at a value
        // the test does not expect, so passing proves that the callback overwrote it.
        final int[] answers = {0};
        final int[] result = {Activity.RESULT_OK};
        final Intent[] data = {new Intent()};

        IntentHelper.openFileChooser(RuntimeEnvironment.getApplication(), new ActivityLauncher() {
            @Override
            public void launch(Intent intent, int requestCode, ResultCallback callback) {
                // Acts as a device with no app that can take the chooser intent.
                throw new ActivityNotFoundException();
            }
        }, new ChooserParams(), new ActivityLauncher.ResultCallback() {
            @Override
            public void onResult(int resultCode, Intent intent) {
                answers[0]++;
                result[0] = resultCode;
                data[0] = intent;
            }
        });

        assertEquals(1, answers[0]);
        assertEquals(Activity.RESULT_CANCELED, result[0]);
        assertNull(data[0]);
    }

    /**
     * Minimal chooser parameters: open mode, any type, no capture, no title or filename hint, and
     * createIntent returns a GET_CONTENT intent for any type.
     */
    private static class ChooserParams extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    }
}
