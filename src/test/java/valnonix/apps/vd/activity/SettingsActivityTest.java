/*
 * Drives SettingsActivity under Robolectric and checks that preferences show and store their
 * values, that nested screens open and Back returns, and that changes reach storage, the PIN lock,
 * the download folder and the download engine. Rows are found by the preference key set as the
 * view tag anywhere in the window. click and choose perform the action and then idle the main
 * looper, so dialogs and listeners have run before a test asserts. Work that finishes later, such
 * as moving files or completing a download, is polled with TestProcess.waitFor. Each test starts
 * from TestProcess.freshStart, and tearDown resets any PIN session a test opened.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import valnonix.apps.libcommon.lifecycle.AppContext;
import valnonix.apps.libcommon.pinlock.internal.enums.KeyboardButton;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.AppDatabase;
import valnonix.apps.vd.dm.DownloadController;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.history.HistoryEntry;
import valnonix.apps.vd.pinlock.PinLockManager;

/**
 * The Settings screen as the manifest starts it, on the preference stand-in (each row tagged with
 * its key).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * A fresh directory for each test, used as the download root so renamed files and downloads
     * land where the test can read them.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        PinLockManager.resetPinSession();
    }

    private void open() {
        // Builds and resumes the activity, then idles so work posted during startup has run before
        // rows are looked up.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(String key) {
        // Searches the whole window for the view tagged with the key; it returns null when the
        // screen now showing has no such row, which tests use to tell which screen is open.
        return settings.getWindow().getDecorView().findViewWithTag(key);
    }

    private void click(String key) {
        row(key).performClick();
        idle();
    }

    private boolean switchShown(String key) {
        // Takes the row's second child to be its Switch and returns what the switch shows, not the
        // stored value.
        return ((Switch) ((ViewGroup) row(key)).getChildAt(1)).isChecked();
    }

    private ListView listOf(String key) {
        // Opens the list preference's dialog and returns its ListView; the dialog is left open.
        click(key);
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(String key, int valuesArray, String value) {
        // The value's position in the values array is the item clicked, e.g. "ALLOW" at index i of
        // browserGeolocationValues clicks row i; a value not in the array gives -1.
        int index = Arrays.asList(app.getResources().getStringArray(valuesArray)).indexOf(value);
        shadowOf(listOf(key)).performItemClick(index);
        idle();
    }

    private static File write(File dir, String name) throws IOException {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes are written so that a moved or restored file can be recognised by a length
        // of 3.
        out.write(new byte[]{1, 2, 3});
        out.close();
        return file;
    }

    @Test
    public void preferencesShowTheirStoredOrDefaultValueAndStoreAChange() {
        // Defaults come from resources so the asserts hold whichever value each default has;
        // hidden files is stored as the opposite of its default to show that a stored value wins.
        boolean confirmDefault = app.getResources().getBoolean(R.bool.fileConfirmDeleteDefaultValue);
        boolean hiddenDefault = app.getResources().getBoolean(R.bool.fileShowHiddenFilesDefaultValue);
        AppContext.getPreferences().edit().putBoolean("fileShowHiddenFiles", !hiddenDefault)
                .putString("browserGeolocationRequestHandling", "DENY").commit();
        open();

        assertEquals(confirmDefault, switchShown("fileConfirmDelete"));
        assertEquals(!hiddenDefault, switchShown("fileShowHiddenFiles"));
        click("fileConfirmDelete");
        assertEquals(!confirmDefault, AppSettings.isConfirmDelete());
        assertEquals(!confirmDefault, switchShown("fileConfirmDelete"));

        // With DENY stored, the dialog opens with item 2 checked.
        assertEquals(2, listOf("browserGeolocationRequestHandling").getCheckedItemPosition());
        choose("browserGeolocationRequestHandling", R.array.browserGeolocationValues, "ALLOW");
        assertEquals(AppSettings.GeolocationHandling.ALLOW, AppSettings.getGeolocationHandling());

        click("browserStartPage");
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        // The edit dialog's EditText is the first child of its custom panel, and it starts with
        // the default from the string resource.
        EditText text = (EditText) ((ViewGroup) edit.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(app.getString(R.string.browserStartPageDialogDefaultValue), text.getText().toString());
        text.setText("example.org");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only the end is compared, so the check holds whether or not something is put before the
        // typed host.
        assertTrue(AppSettings.getBrowserStartPage().endsWith("example.org"));

        // Without a purchase the ad-consent screen is not offered.
        assertNull(row("userConsentSettings"));
    }

    @Test
    public void theNestedPinAndNotificationScreensOpenAndBackReturns() {
        open();
        // Opening the PIN sub-screen replaces the main rows: its own rows appear and
        // downloadDirectoryRoot is gone.
        click("pinLockSettings");
        assertNotNull(row("pinLockEnable"));
        assertNotNull(row("pinLockRecoveryQuestion"));
        assertNull(row("downloadDirectoryRoot"));

        // Back returns to the main list, from which the notification sub-screen is opened.
        settings.onBackPressed();
        idle();
        assertNotNull(row("downloadDirectoryRoot"));
        click("downloadNotificationSettings");
        assertNotNull(row("downloadShowProgressNotification"));
        assertNotNull(row("downloadVibrateOnError"));
    }

    @Test
    public void theDownloadFolderChooserMovesTheFilesToTheChosenStorage() throws Exception {
        // Adds a second external storage so the chooser dialog has a second-card option.
        ShadowEnvironment.addExternalDir("sdcard2");
        final File oldRoot = new File(Environment.getExternalStorageDirectory(), "VideoDownloader");
        assertTrue(oldRoot.mkdirs());
        AppSettings.setDownloadDirectoryRoot(oldRoot.getPath());
        write(oldRoot, "clip.mp4");
        open();
        // The row's summary is the second child of its first child, and it shows the current root
        // path.
        assertEquals(oldRoot.getPath(), ((TextView) ((ViewGroup) ((ViewGroup) row("downloadDirectoryRoot")).getChildAt(0))
                .getChildAt(1)).getText().toString());

        click("downloadDirectoryRoot");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the second card and confirms; the files are moved later, so the check below polls.
        dialog.findViewById(R.id.second_sdcard).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        final File newRoot = new File(AppSettings.getDownloadDirectoryRoot());
        assertTrue(newRoot.getPath().contains("sdcard2"));
        assertTrue(TestProcess.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when the three-byte file is under the new root and gone from the old one.
                return new File(newRoot, "clip.mp4").length() == 3 && !new File(oldRoot, "clip.mp4").exists();
            }
        }));
    }

    @Test
    public void turningThePinLockOnCreatesAPinAndHidesTheDownloadsAndOffShowsThem() throws Exception {
        // The video exists before the lock is turned on; hiding it is expected to rename it with
        // the .plc_ prefix.
        final File video = write(folder.getRoot(), "clip.mp4");
        final File hidden = new File(folder.getRoot(), ".plc_clip.mp4");
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        open();
        click("pinLockSettings");

        click("pinLockEnable");
        // Turning the lock on starts PinEnterActivity for a result, and the test drives that pad
        // itself.
        Intent pinIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(PinEnterActivity.class.getName(), pinIntent.getComponent().getClassName());
        ActivityController<PinEnterActivity> pad = Robolectric.buildActivity(PinEnterActivity.class, pinIntent).setup();
        View keyboard = pad.get().findViewById(valnonix.apps.libcommon.R.id.pin_code_keyboard_view);
        // Two passes of 1234, each followed by a 150 ms idle, enter and then confirm the new PIN.
        for (int entry = 0; entry < 2; entry++) {
            for (char digit : "1234".toCharArray()) {
                keyboard.findViewWithTag(KeyboardButton.valueOf("BUTTON_" + digit)).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pad.get()).getResultCode());
        assertTrue(PinLockManager.isPinSessionActive());
        // The pad's result is handed back to settings with the same intent, which is what lets the
        // switch complete.
        shadowOf(settings).receiveResult(pinIntent, Activity.RESULT_OK, null);

        assertTrue(TestProcess.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Hiding is done when the .plc_ file exists and the original name does not.
                return hidden.exists() && !video.exists();
            }
        }));

        // A second click turns the lock off, ends the session and brings the three-byte file back
        // under its own name.
        click("pinLockEnable");
        assertFalse(PinLockManager.isPinSessionActive());
        assertTrue(TestProcess.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.length() == 3;
            }
        }));
    }

    @Test
    public void historyBatteryConnectionAndNotificationChangesReachTheEngine() throws Exception {
        // One history page is stored so that setting the history size to "0" can be seen to clear
        // it.
        AppDatabase.getHistory().addPage(new HistoryEntry("A", "http://a.example/"));
        AppSettings.setDownloadDirectoryRoot(folder.getRoot().getAbsolutePath());
        // Registers large block counts for the folder, so a free-space check on it finds room.
        ShadowStatFs.registerStats(folder.getRoot(), 1000000, 1000000, 1000000);
        // Binding port 0 picks a free port; the handler answers /clip.bin with exactly the three
        // bytes 4, 5 and 6.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.bin", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write(new byte[]{4, 5, 6});
                exchange.close();
            }
        });
        server.start();
        try {
            // Waiting for Wi-Fi, which Robolectric does not have.
            final DownloadItem item = new DownloadItem(0, "clip.bin", "http://127.0.0.1:" + server.getAddress().getPort()
                    + "/clip.bin", new File(folder.getRoot(), "clip.bin").getAbsolutePath(), false);
            // Stored with status 16 and the WAITING_FOR_NETWORK error code, the item waits for a
            // connection before it is fetched.
            item.setStatus(16);
            item.setErrorCode(DownloadController.WAITING_FOR_NETWORK);
            AppDatabase.downloads().add(item);
            open();

            choose("browserHistorySize", R.array.browserHistorySizeValues, "0");
            assertTrue(AppDatabase.getHistory().getAll().isEmpty());

            // A threshold of "0" is expected to schedule a job for OnBatteryChargedJobService; the
            // loop ORs over every pending job, so their order does not matter.
            choose("downloadBatteryThreshold", R.array.downloadBatteryThresholdValues, "0");
            JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            boolean batteryJob = false;
            for (JobInfo job : jobs.getAllPendingJobs()) {
                batteryJob |= job.getService().getClassName().endsWith("OnBatteryChargedJobService");
            }
            assertTrue(batteryJob);

            // The finish notification is turned off before the download runs, so its completion
            // should post none.
            click("downloadNotificationSettings");
            click("downloadShowFinishNotification");
            assertFalse(AppSettings.isShowFinishNotification());
            settings.onBackPressed();
            idle();

            // Allowing any interface lets the waiting item run; the poll waits for status 8, after
            // which the error code is 0 and the file holds the server's three bytes.
            choose("downloadInterface", R.array.downloadInterfaceValues, "ANY");
            assertTrue(TestProcess.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return AppDatabase.downloads().get(item.getId()).getStatus() == 8;
                }
            }));
            assertEquals(0, AppDatabase.downloads().get(item.getId()).getErrorCode());
            assertEquals(3, new File(folder.getRoot(), "clip.bin").length());
            // Idles so any notification posted on the main thread is in place before the list is
            // checked for being empty.
            idle();
            assertTrue(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications().isEmpty());
        } finally {
            // The server is stopped at once even when an assertion above fails.
            server.stop(0);
        }
    }
}
