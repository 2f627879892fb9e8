/*
 * Exercises MasterActivity the way the launcher starts it. Each test resets process-wide statics,
 * points downloads at a temporary folder and grants storage, then launches the activity and drives
 * it through drawer entries, footer items, keys, permission results, settings changes and ad-block
 * error broadcasts. Helpers read private view containers by reflection, find drawer rows by their
 * title text and take started intents from the application's shadow. settle() runs queued
 * main-thread work and draws the window. Most checks concern which container is shown and resumed,
 * which intents start and which settings change.
 */
package valnonix.apps.vd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import com.google.android.gms.ads.AdView;

import valnonix.apps.libcommon.ratelimit.RateUsTracker;
import valnonix.apps.libcommon.throttle.ThrottleTimer;
import valnonix.apps.vd.R;
import valnonix.apps.vd.TestProcess;
import valnonix.apps.vd.adblock.monitor.AdBlockErrors;
import valnonix.apps.vd.activity.adblock.AdBlockErrorActivity;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.helper.AlbumPathUtil;
import valnonix.apps.vd.pinlock.PinLockManager;
import valnonix.apps.vd.viewcontainer.ViewContainer;

/**
 * The main screen's jobs through MasterActivity, started as the manifest's launcher behind the
 * real start-up (MyApplication).
 */
@RunWith(RobolectricTestRunner.class)
public class MasterActivityTest {

    /**
     * Holds the download folders and the files that some tests create; removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * The controller of the latest launch; tests use it to step the activity through pause, stop,
     * start, resume and destroy.
     */
    private ActivityController<MasterActivity> controller;
    /**
     * The activity of the latest launch; each launch replaces it, so the helpers act on the newest
     * one.
     */
    private MasterActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resets the statics an earlier test left behind, so this test starts like a new process
        // on its own application.
        TestProcess.freshStart();
        app = RuntimeEnvironment.getApplication();
        AppSettings.setDownloadDirectoryRoot(tmp.newFolder("Downloads").getAbsolutePath());
        // Storage is granted by default; the first-launch test denies it again.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The update check waits its interval, so no test reaches the network.
        new ThrottleTimer(app, "NewAppNotification", "NEW_APP_LAST_CHECK_TIME_KEY", 259200L).recordNow();
    }

    @After
    public void tearDown() {
        // Clears the PIN session so that a lock from one test does not carry into the next.
        PinLockManager.resetPinSession();
    }

    private MasterActivity launch(String startView) {
        // Marks the app as launched before, so the first-launch steps (open drawer, limits by
        // memory, storage request) stay out of the way.
        return launch(startView, true);
    }

    private MasterActivity launch(String startView, boolean launchedBefore) {
        if (launchedBefore) {
            AppSettings.markApplicationLaunched();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher is not MasterActivity, so the tests run the real entry
        // point.
        assertEquals(MasterActivity.class.getName(), intent.getComponent().getClassName());
        if (startView != null) {
            intent.putExtra("APP_START_VIEW", startView);
        }
        controller = Robolectric.buildActivity(MasterActivity.class, intent);
        // setup() takes the activity through create, start, post-create, resume and visible.
        activity = controller.setup().get();
        settle();
        // Drops the intents that start-up fired, so nextStarted() sees only what the test's own
        // actions start.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    /** Runs queued work and lets drawer slides finish (they move while the window draws). */
    private void settle() {
        // Advances the main looper's clock by a second, so delayed posts run as well as those
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        if (activity != null) {
            // A 1x1 bitmap serves only as a draw target; two draw passes with idling between give
            // a slide begun in the first pass time to finish.
            Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            for (int i = 0; i < 2; i++) {
                activity.getWindow().getDecorView().draw(canvas);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private ViewContainer view(String field) {
        // Reads a private field of the activity by name; the cast to ViewContainer is unchecked,
        // so a wrong name or type fails at run time.
        return ReflectionHelpers.getField(activity, field);
    }

    /** The shown container: the only view in the content frame, resumed. */
    private void assertShown(String field) {
        ViewContainer shown = view(field);
        // Shown means referenced by currentView, being the frame's only child and resumed; the
        // tests check hidden containers with needsStart or needsPrepare.
        assertSame(shown, ReflectionHelpers.getField(activity, "currentView"));
        FrameLayout frame = activity.findViewById(R.id.contentFrame);
        assertEquals(1, frame.getChildCount());
        assertSame(shown.getView(), frame.getChildAt(0));
        assertTrue(shown.isResumed());
    }

    private ListView menu() {
        return activity.findViewById(R.id.leftDrawerList);
    }

    /** The position of the drawer entry with this title, or -1. */
    private int entry(int title) {
        ListView list = menu();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with a null convert view and matched on its R.id.text label
            // against the string resource, so entries are found by title, not by position.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().equals(app.getString(title))) {
                return i;
            }
        }
        return -1;
    }

    private void click(int title) {
        int position = entry(title);
        // The title string is the failure message when the entry is missing.
        assertTrue(app.getString(title), position >= 0);
        // The position is also passed as the item id; settle() then lets the drawer close and the
        // new container show.
        menu().performItemClick(menu().getAdapter().getView(position, null, menu()), position, position);
        settle();
    }

    private void clickFooter(int id) {
        activity.findViewById(id).performClick();
        settle();
    }

    private Intent nextStarted() {
        // Takes the next recorded started intent from the application's shadow, or null when none
        // is left.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensOnTheBrowserOrOnTheViewTheStartExtraNames() {
        // Without the extra the browser shows, and the other two containers have not been prepared
        // yet.
        launch(null);
        assertShown("browserView");
        assertTrue(view("fileView").needsPrepare());
        assertTrue(view("downloadView").needsPrepare());

        // A new intent to the running activity switches the view; the browser is then stopped and
        // needs a start.
        controller.newIntent(new Intent(app, MasterActivity.class).putExtra("APP_START_VIEW", "SHOW_FILE_VIEW_PARAM"));
        settle();
        assertShown("fileView");
        assertTrue(view("browserView").needsStart());

        // A fresh launch with the downloads extra opens on the downloads view.
        launch("SHOW_DOWNLOAD_VIEW_PARAM");
        assertShown("downloadView");
    }

    @Test
    public void drawerEntriesSwitchViewsPausingAndStoppingTheOldOne() {
        launch(null);
        // The MENU key opens the left drawer; choosing an entry is expected to close it again.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        click(R.string.initEntryFiles);
        assertShown("fileView");
        assertTrue(view("browserView").needsStart());
        assertFalse(activity.isLeftDrawerOpen());

        click(R.string.initEntryDownloads);
        assertShown("downloadView");
        assertTrue(view("fileView").needsStart());

        click(R.string.initEntryBrowser);
        assertShown("browserView");
        assertTrue(view("downloadView").needsStart());

        // The activity's own pause and stop reach the shown container only.
        controller.pause().stop();
        // After the activity stops, the browser it showed needs a start again; restarting resumes
        // the same container.
        assertTrue(view("browserView").needsStart());
        controller.start().resume();
        assertShown("browserView");
        // Destroying releases all three containers, whether shown or not.
        controller.pause().stop().destroy();
        assertTrue(view("fileView").isReleased());
        assertTrue(view("downloadView").isReleased());
        assertTrue(view("browserView").isReleased());
    }

    @Test
    public void aKnownUpdateGetsAnEntryAndItsDialogOnce() {
        String url = "https://updates.test/vd.apk";
        // A stored update URL stands for a known update, so the launch shows its dialog and adds a
        // drawer entry.
        app.getSharedPreferences("NewAppNotification", Context.MODE_PRIVATE).edit()
                .putString("NEW_APP_URL_KEY", url).commit();
        launch(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Accepting the dialog starts an intent whose data is the update URL.
        assertEquals(url, nextStarted().getDataString());

        click(R.string.initEntryNewAppVersion);
        assertEquals(url, nextStarted().getDataString());

        // Counts the dialogs shown so far; a second launch must add none, while the drawer entry
        // stays.
        int shown = ShadowDialog.getShownDialogs().size();
        launch(null);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(entry(R.string.initEntryNewAppVersion) >= 0);
    }

    @Test
    public void rateUsShowsAfterTenPositiveActionsUntilRated() {
        // Nine actions keep the entry hidden; the tenth brings it in, matching the tracker's own
        // threshold.
        RateUsTracker tracker = new RateUsTracker(app);
        for (int i = 0; i < 9; i++) {
            tracker.recordPositiveAction();
        }
        launch(null);
        assertEquals(-1, entry(R.string.initEntryRateUsVersion));

        tracker.recordPositiveAction();
        launch(null);
        // Clicking the entry opens the store page for this package and is expected to count as
        // rating given, so the next launch hides the entry again.
        click(R.string.initEntryRateUsVersion);
        assertEquals("market://details?id=valnonix.apps.vd", nextStarted().getDataString());

        launch(null);
        assertEquals(-1, entry(R.string.initEntryRateUsVersion));
    }

    @Test
    public void inHouseEntryOnlyWhileThatAppIsMissing() {
        launch(null);
        // While no package of that name is installed, the entry opens that app's store page.
        click(R.string.initEntryIvdAd);
        assertTrue(nextStarted().getDataString().startsWith("https://play.google.com/store/apps/details?id=valnonix.apps.instavd"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "valnonix.apps.instavd";
        // Installing a package with that name through the package-manager shadow removes the entry
        // on the next launch.
        shadowOf(app.getPackageManager()).installPackage(installed);
        launch(null);
        assertEquals(-1, entry(R.string.initEntryIvdAd));
    }

    @Test
    public void footerSharesOpensTheTutorialAndSettings() {
        launch(null);
        clickFooter(R.id.leftDrawerShareFooterItem);
        // Sharing goes through a chooser that wraps a text intent naming this app's details page.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=valnonix.apps.vd"));

        clickFooter(R.id.leftDrawerTutorialFooterItem);
        // The tutorial link is expected to carry this id in its URL.
        assertTrue(nextStarted().getDataString().contains("S5cR-Wy-f_A"));

        clickFooter(R.id.leftDrawerSettingsFooterItem);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertFalse(activity.isLeftDrawerOpen());
    }

    @Test
    public void exitTurnsAdsOffLocksThePinSessionAndCloses() {
        AppSettings.markApplicationLaunched();
        // The PIN lock is turned on with a timeout of "0" and prompted before launch, so exiting
        // has a session to lock.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pinLockEnable", true).putString("pinLockTimeout", "0").commit();
        PinLockManager.promptPinIfNeeded();
        launch(null);
        assertFalse(MyApplication.getInstance().isAdsDisabled());

        clickFooter(R.id.leftDrawerExitFooterItem);
        // Exit turns ads off, stores the session as locked in the PIN handler's preferences and
        // finishes the activity.
        assertTrue(MyApplication.getInstance().isAdsDisabled());
        assertTrue(app.getSharedPreferences("pinLockHandlerSettings", Context.MODE_PRIVATE)
                .getBoolean("pinLockSessionLocked", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesTheDrawerThenGoesToTheScreenThenOpensTheDrawer() {
        launch("SHOW_FILE_VIEW_PARAM");
        // Read after launch, so the comparison uses the temporary folder that setUp chose.
        String root = AppSettings.getDownloadDirectoryRoot();
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
        assertTrue(activity.isLeftDrawerOpen());

        // The first back press only closes the open drawer; the Files screen stays on its root
        // folder.
        activity.onBackPressed();
        settle();
        assertFalse(activity.isLeftDrawerOpen());
        assertEquals(root, filesPath());

        // The Files screen goes up a folder.
        activity.onBackPressed();
        settle();
        assertEquals(new File(root).getParent(), filesPath());
        assertFalse(activity.isLeftDrawerOpen());

        // The browser on its start page declines, so the drawer opens; back never leaves.
        click(R.string.initEntryBrowser);
        activity.onBackPressed();
        settle();
        assertTrue(activity.isLeftDrawerOpen());
        assertFalse(activity.isFinishing());
    }

    private String filesPath() {
        // The folder lists are stacked in fileListContainer; the last child is the one on top.
        ViewGroup lists = view("fileView").getView().findViewById(R.id.fileListContainer);
        ListView top = (ListView) lists.getChildAt(lists.getChildCount() - 1);
        Object adapter = top.getAdapter();
        // A list with header or footer views wraps its adapter, so the wrapped adapter is used to
        // reach getRootPath.
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // getRootPath is called by reflection, and its result is cast to String unchecked.
        return ReflectionHelpers.callInstanceMethod(adapter, "getRootPath");
    }

    @Test
    public void menuKeyAndToolbarButtonToggleTheDrawerWithinItsLocks() {
        launch(null);
        // The drawer starts unlocked, so both the MENU key and the toolbar button can toggle it.
        assertFalse(activity.isDrawerLocked());
        pressMenu();
        assertTrue(activity.isLeftDrawerOpen());
        pressMenu();
        assertFalse(activity.isLeftDrawerOpen());

        navigationButton().performClick();
        settle();
        assertTrue(activity.isLeftDrawerOpen());
        navigationButton().performClick();
        settle();
        assertFalse(activity.isLeftDrawerOpen());

        // An open right drawer is closed first; with both drawers locked nothing moves.
        activity.openRightDrawer();
        settle();
        // With the right drawer open, MENU closes it and leaves the left drawer shut.
        pressMenu();
        assertFalse(activity.isRightDrawerOpen());
        assertFalse(activity.isLeftDrawerOpen());
        activity.lockDrawers();
        activity.lockRightDrawer();
        pressMenu();
        assertFalse(activity.isLeftDrawerOpen());
    }

    /** The MENU key as the window hands it to the activity. */
    private void pressMenu() {
        // Down and up events go through dispatchKeyEvent, as the window would send them, rather
        // than calling onKeyUp directly.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        settle();
    }

    private View navigationButton() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Takes the first ImageButton child of the toolbar as the navigation button; a toolbar
        // without one fails the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    @Test
    public void firstLaunchOpensTheDrawerSetsLimitsByMemoryAndAsksForStorage() {
        // Storage is denied and total memory set to 2 GiB (2147483648 bytes) before a first
        // launch.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setMemory(2L * 1024 * 1024 * 1024);
        launch(null, false);
        assertTrue(activity.isLeftDrawerOpen());
        // Expected limits for 2 GiB are 2 active downloads and 12 connections; the 1 GiB case
        // below expects 1 and 8.
        assertEquals(2, AppSettings.getMaxActiveDownloads());
        assertEquals(12, AppSettings.getMaxConnections());
        // The first launch asks for storage with request code 501, the same code the
        // permission-result test passes back.
        assertEquals(501, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Later launches do none of it.
        launch(null, false);
        // The first launch recorded itself, so this launch opens no drawer and requests nothing,
        // even though launchedBefore is false.
        assertFalse(activity.isLeftDrawerOpen());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Removing the launched flag from the default preferences makes the next launch a first
        // launch again.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .remove("wasApplicationLaunched").commit();
        setMemory(1024L * 1024 * 1024);
        launch(null, false);
        assertEquals(1, AppSettings.getMaxActiveDownloads());
        assertEquals(8, AppSettings.getMaxConnections());
    }

    private void setMemory(long total) {
        // Only totalMem is set; the activity-manager shadow returns this info for the launches
        // that follow.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    @Test
    public void grantedStorageMovesAnUnusableDownloadFolderToTheDefault() throws Exception {
        // A plain file where the download folder should be is the unusable case.
        File unusable = tmp.newFile("notAFolder");
        AppSettings.setDownloadDirectoryRoot(unusable.getAbsolutePath());
        launch(null);
        String[] write = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // Denied storage leaves the setting as it was.
        activity.onRequestPermissionsResult(501, write, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(unusable.getAbsolutePath(), AppSettings.getDownloadDirectoryRoot());

        // Granted storage replaces the unusable root with the default album path, creates that
        // folder and removes the file that was in the way.
        activity.onRequestPermissionsResult(501, write, new int[] { PackageManager.PERMISSION_GRANTED });
        String defaultDir = AlbumPathUtil.getDefaultAlbumPath();
        assertEquals(defaultDir, AppSettings.getDownloadDirectoryRoot());
        assertTrue(new File(defaultDir).isDirectory());
        assertFalse(unusable.exists());

        // A usable folder stays.
        File usable = tmp.newFolder("Mine");
        AppSettings.setDownloadDirectoryRoot(usable.getAbsolutePath());
        activity.onRequestPermissionsResult(501, write, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(usable.getAbsolutePath(), AppSettings.getDownloadDirectoryRoot());
    }

    @Test
    public void aChangedUserAgentOrDownloadFolderReachesTheScreens() throws Exception {
        launch("SHOW_FILE_VIEW_PARAM");
        String desktop = app.getString(R.string.browserUserAgentDesktopValue);
        // The setting is changed while the activity runs and is expected to reach the first
        // WebView in the browser's container after settle().
        AppSettings.setUserAgent(desktop);
        settle();
        ViewGroup pages = view("browserView").getView().findViewById(R.id.browserViewContainer);
        assertEquals(desktop, ((WebView) pages.getChildAt(0)).getSettings().getUserAgentString());

        File folder = tmp.newFolder("Other");
        // A new download root reaches the Files screen's top list in the same way.
        AppSettings.setDownloadDirectoryRoot(folder.getAbsolutePath());
        settle();
        assertEquals(folder.getAbsolutePath(), filesPath());
    }

    @Test
    public void createdUnderAnotherStartedScreenItShowsAdBlockErrorsAndGoesToTheBackground() {
        // Settings is started first and MasterActivity is launched over it; settings then stops,
        // yet the error still starts AdBlockErrorActivity.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        launch(null);
        settings.pause().stop();
        AdBlockErrors.sendSubscribeError(app, "https://lists.test/easylist.txt");
        settle();
        assertEquals(AdBlockErrorActivity.class.getName(), nextStarted().getComponent().getClassName());

        controller.pause().stop().destroy();
    }

    @Test
    public void theFilesBannerShowsOnItsFirstShow() {
        launch(null);
        click(R.string.initEntryFiles);
        // The first time Files is shown, its banner container is visible and holds an AdView as
        // its first child.
        ViewGroup banner = view("fileView").getView().findViewById(R.id.bannerAdContainer);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getChildAt(0) instanceof AdView);
    }

    @Test
    public void adBlockErrorsOpenTheirDialogWhileTheAppIsInFront() {
        launch(null);
        AdBlockErrors.sendSubscribeError(app, "https://lists.test/easylist.txt");
        settle();
        // While the activity is in front, the error starts AdBlockErrorActivity carrying the list
        // URL.
        Intent error = nextStarted();
        assertNotNull(error);
        assertEquals(AdBlockErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("https://lists.test/easylist.txt", AdBlockErrors.getLocation(error));

        // After pause and stop the app is in the background, so a second error starts nothing.
        controller.pause().stop();
        AdBlockErrors.sendSubscribeError(app, "https://lists.test/other.txt");
        settle();
        assertNull(nextStarted());
    }
}
