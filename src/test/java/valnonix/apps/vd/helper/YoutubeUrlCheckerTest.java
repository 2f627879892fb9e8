/*
 * Checks that isYoutubeUrl accepts the desktop, mobile and short-link hosts but rejects a URL that
 * names youtube.com only in its path or in a longer host name. It also checks that
 * showYoutubeNotSupportedDialog shows a dialog whose message is the
 * youtubeNotSupportedDialogSummary string.
 */
package valnonix.apps.vd.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import valnonix.apps.vd.R;

@RunWith(RobolectricTestRunner.class)
public class YoutubeUrlCheckerTest {
    @Test
    public void youtubeLinksAreToldApartAndRefusedWithTheDialog() {
        assertTrue(YoutubeUrlChecker.isYoutubeUrl("https://www.youtube.com/watch?v=abc"));
        assertTrue(YoutubeUrlChecker.isYoutubeUrl("https://m.youtube.com/watch?v=abc"));
        assertTrue(YoutubeUrlChecker.isYoutubeUrl("https://youtu.be/abc"));
        // The host decides, not a match anywhere in the URL.
        assertFalse(YoutubeUrlChecker.isYoutubeUrl("https://vimeo.com/youtube.com/abc"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        YoutubeUrlChecker.showYoutubeNotSupportedDialog(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the view AlertDialog uses for its message text.
        assertEquals(activity.getString(R.string.youtubeNotSupportedDialogSummary),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void hostThatMerelyEndsInYoutubeIsNotYoutube() {
        // A host that only ends in the name, with no dot before it, must not count; the bare
        // domain does.
        assertFalse(YoutubeUrlChecker.isYoutubeUrl("https://fakeyoutube.com/"));
        assertTrue(YoutubeUrlChecker.isYoutubeUrl("https://youtube.com/"));
    }
}
