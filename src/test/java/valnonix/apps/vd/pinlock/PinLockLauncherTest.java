/*
 * Checks that locking the app renames clip.mp4 in the download root to .plc_clip.mp4, and that
 * unlocking brings the original name back with its content. The test does not assume the renames
 * are done when the calls return, so waitFor polls the file while idling the main looper.
 */
package valnonix.apps.vd.pinlock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.vd.config.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class PinLockLauncherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), idling the main looper each round and
     * once more at the end so work posted there runs. It returns without failing on a timeout and
     * leaves the asserts to report it.
     */
    private static void waitFor(File file, boolean exists) throws InterruptedException {
        for (int i = 0; i < 100 && file.exists() != exists; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDownloadsAreHiddenWhileTheLockIsOnAndShownWhenItIsOff() throws IOException, InterruptedException {
        File root = folder.newFolder("downloads");
        File video = new File(root, "clip.mp4");
        FileOutputStream out = new FileOutputStream(video);
        out.write(new byte[]{1, 2, 3});
        out.close();
        File hidden = new File(root, ".plc_clip.mp4");
        AppSettings.setDownloadDirectoryRoot(root.getAbsolutePath());

        // The lock is expected to act on the download root set just above.
        PinLockLauncher.lockApp(RuntimeEnvironment.getApplication());
        waitFor(video, false);
        assertTrue(hidden.exists());
        assertTrue(!video.exists());

        PinLockLauncher.unlockApp(RuntimeEnvironment.getApplication());
        waitFor(video, true);
        assertTrue(video.exists());
        // Three bytes were written before locking, so the length shows the content came back and
        // not just an empty file.
        assertTrue(video.length() == 3);
    }
}
