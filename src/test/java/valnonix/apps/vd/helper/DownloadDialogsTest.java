/*
 * Checks that the download dialog helpers follow the browserShowDownloadDialog preference. When it
 * is true, a dialog opens with the file name taken from the URL; when it is false, no dialog
 * appears and the URL goes straight into the controller's download list. setUp calls
 * TestProcess.freshStart and points the download root at a temporary folder for each test.
 */
package valnonix.apps.vd.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import valnonix.apps.vd.R;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        // A plain Activity is enough to host the dialog.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void asksWhenTheSettingSaysSoElseStartsAtOnce() {
        MyApplication.getInstance().getPreferences().edit().putBoolean("browserShowDownloadDialog", true).commit();
        // With an empty name the dialog takes the file name from the URL's last path segment,
        // clip.mp4 here.
        DownloadDialogs.showDownloadDialogWithName(activity, "", "https://example.com/v/clip.mp4");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("clip.mp4", ((EditText) dialog.findViewById(R.id.filename)).getText().toString());

        // Clears the last recorded dialog so the null check below sees only dialogs opened after
        // this point.
        ShadowDialog.reset();
        MyApplication.getInstance().getPreferences().edit().putBoolean("browserShowDownloadDialog", false).commit();
        // Only checks that the URL was queued, not that anything was fetched from it.
        DownloadDialogs.showDownloadDialog(activity, "http://127.0.0.1:9/other.mp4");
        assertNull(ShadowDialog.getLatestDialog());
        List<String> urls = new ArrayList<String>();
        for (DownloadItem item : new DownloadController().getDownloads()) {
            urls.add(item.getUrl());
        }
        // Passes the list as the message so a failure shows what was queued.
        assertTrue(urls.toString(), urls.contains("http://127.0.0.1:9/other.mp4"));
    }
}
