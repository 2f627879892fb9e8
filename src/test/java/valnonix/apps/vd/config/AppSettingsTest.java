/*
 * Three checks, each after TestProcess.freshStart: cancelled delete-message locations written to
 * the default preferences XML, location matching by whole path components, and a fallback to
 * defaults for stored values that are unknown or do not parse.
 */
package valnonix.apps.vd.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestProcess;

/**
 * The rules AppSettings applies to what it stores and reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void everyCancelledDeleteLocationReachesTheDisk() throws Exception {
        AppSettings.addDeleteMsgCancelledLocation("/sdcard/a");
        AppSettings.addDeleteMsgCancelledLocation("/sdcard/b");
        AppSettings.addDeleteMsgCancelledLocation("/sdcard/c");
        // Calls the hidden android.app.QueuedWork.waitToFinish by reflection, which blocks until
        // pending asynchronous preference writes reach disk, so the file read next holds all three
        // entries.
        Class.forName("android.app.QueuedWork").getMethod("waitToFinish").invoke(null);

        // The default preferences file sits in shared_prefs under the data directory, named after
        // the package with a _preferences suffix.
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(),
                "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()), StandardCharsets.UTF_8);
        assertTrue(stored.contains("/sdcard/a"));
        assertTrue(stored.contains("/sdcard/b"));
        assertTrue(stored.contains("/sdcard/c"));
        assertTrue(AppSettings.isDeleteMsgCancelledFor("/sdcard/c"));
    }

    @Test
    public void aCancelledLocationCoversWhatLiesWithinItOnly() {
        assertFalse(AppSettings.isDeleteMsgCancelledFor("/sdcard/vd/clip.mp4"));
        AppSettings.addDeleteMsgCancelledLocation("/sdcard/vd");

        assertTrue(AppSettings.isDeleteMsgCancelledFor("/sdcard/vd"));
        assertTrue(AppSettings.isDeleteMsgCancelledFor("/sdcard/vd/clip.mp4"));
        assertTrue(AppSettings.isDeleteMsgCancelledFor("/sdcard/vd/sub/clip.mp4"));
        // /sdcard/vdx shares /sdcard/vd as a text prefix but is another directory, so it must not
        // match; the parent /sdcard is not covered either.
        assertFalse(AppSettings.isDeleteMsgCancelledFor("/sdcard/vdx/clip.mp4"));
        assertFalse(AppSettings.isDeleteMsgCancelledFor("/sdcard"));
    }

    @Test
    public void unknownStoredValuesFallBackToTheDefaults() {
        // Each value lies outside what its getter accepts: unknown enum names, an empty string,
        // and a non-number for the history size.
        AppContext.getPreferences().edit().putString("browserPopupHandling", "SOMETIMES")
                .putString("browserGeolocationRequestHandling", "").putString("downloadInterface", "CABLE")
                .putString("browserHistorySize", "many").commit();

        assertEquals(AppSettings.PopupHandling.ASK, AppSettings.getPopupHandling());
        assertEquals(AppSettings.GeolocationHandling.ASK, AppSettings.getGeolocationHandling());
        assertEquals(AppSettings.DownloadInterface.ONLY_WIFI, AppSettings.getDownloadInterface());
        assertEquals(Integer.parseInt(app.getString(R.string.browserHistorySizeDefaultValue)), AppSettings.getHistorySize());
    }
}
