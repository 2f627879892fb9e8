/*
 * Drives the Files screen end to end under Robolectric. Each test fills a fresh temporary folder,
 * points the app's download root at it, and opens the container inside a bare activity. It then
 * reads back the list rows, dialogs, toasts and started intents. The helpers build on one another:
 * open() takes the container through prepare, start and resume; topList() and adapter() find the
 * visible list and its unwrapped adapter; rows(), names() and row() render file rows from that
 * adapter. Background file work is awaited by polling while idling the main looper, and tearDown()
 * unwinds only the lifecycle steps the container is still in.
 */
package valnonix.apps.vd.viewcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import valnonix.apps.libcommon.pinlock.PinLockNames;
import valnonix.apps.libcommon.toolbar.ToolbarController;
import valnonix.apps.vd.R;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.dm.DownloadBroadcasts;
import valnonix.apps.vd.viewcontainer.internal.filebrowser.adapter.FileListAdapter;

/**
 * The Files screen in an activity, browsing a download folder of the test's own.
 */
@RunWith(RobolectricTestRunner.class)
public class FileViewContainerTest {

    /**
     * Creates a new directory for each test and deletes it afterwards, so no test sees another
     * test's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    /**
     * Stays null until open() runs, which is why tearDown() checks it before each lifecycle step.
     */
    private FileViewContainer files;

    @Before
    public void setUp() throws IOException {
        root = tmp.newFolder("Downloads");
        // The download root is set before the container is built, so the container lists this
        // folder when it opens.
        AppSettings.setDownloadDirectoryRoot(root.getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so it is running when
        // open() replaces its content.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Each step is guarded by its state because out-of-order calls throw (see
        // lifecycleCallsOutOfOrderThrow). Most tests leave the container resumed, while that test
        // leaves it already released.
        if (files != null && files.isResumed()) {
            files.pause();
        }
        if (files != null && files.isStarted()) {
            files.stop();
        }
        if (files != null && !files.isReleased()) {
            files.release();
        }
        // The activity is destroyed only after the container has been released.
        controller.destroy();
    }

    private void open() {
        final Toolbar toolbar = new Toolbar(activity);
        // Returns the same toolbar that is placed in the layout, so the container works on the
        // toolbar that is shown.
        ToolbarController toolbarController = new ToolbarController(toolbar) {
            @Override
            public Toolbar getToolbar() {
                return toolbar;
            }
        };
        files = new FileViewContainer(activity, toolbarController, true);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(toolbar);
        // The container's view sits below the toolbar in a vertical layout and is attached before
        // any lifecycle call.
        content.addView(files.getView());
        activity.setContentView(content);
        // The calls go prepare, start, resume, in the order the container enforces. idle() then
        // runs whatever the container posted to the main looper, so the list is filled before a
        // test reads it.
        files.prepare();
        files.start();
        files.resume();
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background file task (paste, delete) and its result on the main thread. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Checks the condition, sleeps 10 ms so the background thread can progress, then idles so
        // any result it posted to the main thread is delivered. After 5000 ms fail() throws, which
        // ends the loop.
        long end = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("file task did not finish");
            }
            Thread.sleep(10);
            idle();
        }
    }

    private ListView topList() {
        FrameLayout container = files.getView().findViewById(R.id.fileListContainer);
        // The last child of the frame is drawn on top and is taken as the list now in view.
        return (ListView) container.getChildAt(container.getChildCount() - 1);
    }

    private FileListAdapter adapter() {
        ListAdapter adapter = topList().getAdapter();
        // A list with header or footer views wraps its adapter in a HeaderViewListAdapter; without
        // unwrapping, the cast to FileListAdapter would fail.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return (FileListAdapter) adapter;
    }

    /** The file rows (view type 0; the others are ad slots) as the list shows them. */
    private List<View> rows() {
        FileListAdapter adapter = adapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only view type 0 counts as a file. For example, 30 files on a wide screen give 32
            // positions but 30 rows.
            if (adapter.getItemViewType(i) == 0) {
                // Passing a null convert view makes the adapter build a new row each time, showing
                // its current data.
                rows.add(adapter.getView(i, null, topList()));
            }
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.fileName)).getText().toString());
        }
        return names;
    }

    private View row(String name) {
        for (View row : rows()) {
            // Returns the first row whose name text matches exactly. If none matches it throws
            // AssertionError, so the test fails naming the missing row.
            if (((TextView) row.findViewById(R.id.fileName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private void select(String... names) {
        // Ticks each named row's checkbox; the later menu actions in the tests act on these as the
        // selection.
        for (String name : names) {
            ((CheckBox) row(name).findViewById(R.id.fileMarkCheckBox)).setChecked(true);
        }
    }

    private static void setBoolean(String key, boolean value) {
        // commit() writes synchronously, so the setting is in place before the next line opens or
        // lists the folder.
        MyApplication.getInstance().getPreferences().edit().putBoolean(key, value).commit();
    }

    private AlertDialog submit(String name) {
        idle(); // the dialog's own button handler is set when it has shown
        // Takes the latest dialog the shadow recorded, fills its name field and clicks the
        // positive button. The second idle() lets the dialog's outcome reach the list.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    private String inputError(AlertDialog dialog) {
        CharSequence error = ((TextInputLayout) dialog.findViewById(R.id.nameInputLayout)).getError();
        // Null when the input layout shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void listsFoldersFirstByNameWithoutHiddenFilesOrPinPrefix() throws IOException {
        new File(root, "b.txt").createNewFile();
        new File(root, "a.mp4").createNewFile();
        new File(root, "z").mkdir();
        new File(root, "c").mkdir();
        // Starts with a dot, so it is expected to appear only once showing hidden files is turned
        // on below.
        new File(root, ".hidden").createNewFile();
        // Stored under its hideName form, yet listed below under the plain name clip.mp3.
        File locked = new File(root, PinLockNames.hideName("clip.mp3"));
        locked.createNewFile();
        locked.setLastModified(1584273600000L); // 15 Mar 2020
        setBoolean("fileShowHiddenFiles", false);
        open();

        List<String> names = names();
        // remove() returns true only if the name was present. Taking it out lets the order of the
        // rest be checked, since the position of this row is not asserted.
        assertTrue(names.remove("clip.mp3"));
        // Folders c and z come first by name, then the files a.mp4 and b.txt; .hidden is left out.
        assertEquals(Arrays.asList("c", "z", "a.mp4", "b.txt"), names);
        assertTrue(((TextView) row("clip.mp3").findViewById(R.id.fileDate)).getText().toString().endsWith("2020"));
        assertNotNull(((ImageView) row("c").findViewById(R.id.fileTypeImage)).getDrawable());

        setBoolean("fileShowHiddenFiles", true);
        // Reopening the same path reads the folder again under the changed preference.
        files.openPath(root.getAbsolutePath());
        assertTrue(names().contains(".hidden"));
    }

    @Test
    public void emptyFolderShowsNoFiles() {
        open();
        assertTrue(adapter().isEmpty());
        assertEquals(View.VISIBLE, files.getView().findViewById(R.id.fileEmptyMsg).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void wideScreensGetAnAdEveryFourteenRows() throws IOException {
        // Thirty empty files listed under the sw720dp screen configuration.
        for (int i = 0; i < 30; i++) {
            new File(root, "f" + i).createNewFile();
        }
        open();
        // 30 files: one ad after the second, then one after every 14 more.
        assertEquals(32, adapter().getCount());
    }

    @Test
    public void opensAFolderAndGoesBackUpToTheFileSystemRoot() throws IOException {
        new File(root, "sub").mkdir();
        new File(root, "sub/inner.txt").createNewFile();
        open();

        row("sub").performClick();
        // Clicking a folder row makes that folder the adapter's root path.
        assertEquals(new File(root, "sub").getAbsolutePath(), adapter().getRootPath());
        assertEquals(Arrays.asList("inner.txt"), names());

        // Back returns true while there is a parent folder to go to; at the file system root there
        // is none, and it returns false.
        assertTrue(files.onBackPressed());
        assertEquals(root.getAbsolutePath(), adapter().getRootPath());

        files.openPath("/");
        assertFalse(files.onBackPressed());
    }

    @Test
    public void opensAFileInAnotherAppThroughTheFileProvider() throws IOException {
        new File(root, "clip.mp4").createNewFile();
        open();

        row("clip.mp4").performClick();

        // The intent the activity started; its data URI must come from the app's file provider
        // authority.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("valnonix.apps.vd.fileProvider", intent.getData().getAuthority());
    }

    @Test
    public void createsAFolderAndRefusesAnEmptyName() {
        open();

        files.onMenuItemSelected(R.id.createFolder);
        // An empty name leaves the dialog open with an error on its input layout. A valid name
        // closes it and creates the directory.
        AlertDialog dialog = submit("");
        assertTrue(dialog.isShowing());
        assertNotNull(inputError(dialog));

        submit("New");
        assertFalse(dialog.isShowing());
        assertTrue(new File(root, "New").isDirectory());
        assertEquals(Arrays.asList("New"), names());
    }

    @Test
    public void renameRefusesEmptySameAndTakenNames() throws IOException {
        new File(root, "a.txt").createNewFile();
        new File(root, "b.txt").createNewFile();
        open();

        select("a.txt");
        files.onMenuItemSelected(R.id.rename);
        // Refused in turn: the empty name, the selected file's own name, and an existing sibling's
        // name. The same dialog stays open across the attempts.
        for (String refused : new String[] {"", "a.txt", "b.txt"}) {
            AlertDialog dialog = submit(refused);
            assertTrue(refused, dialog.isShowing());
            assertNotNull(refused, inputError(dialog));
        }
        AlertDialog dialog = submit("c.txt");
        assertFalse(dialog.isShowing());
        // a.txt is now c.txt, and the list stays sorted by name.
        assertEquals(Arrays.asList("b.txt", "c.txt"), names());
    }

    @Test
    public void deletesAtOnceOrAfterConfirming() throws Exception {
        new File(root, "a.txt").createNewFile();
        new File(root, "dir").mkdir();
        new File(root, "dir/inner.txt").createNewFile();
        // With confirmation off the file is gone right after the menu action. With it on, nothing
        // is deleted until the positive button is clicked; the folder and its contents are then
        // removed in the background and awaited.
        setBoolean("fileConfirmDelete", false);
        open();

        select("a.txt");
        files.onMenuItemSelected(R.id.delete);
        assertFalse(new File(root, "a.txt").exists());

        setBoolean("fileConfirmDelete", true);
        select("dir");
        files.onMenuItemSelected(R.id.delete);
        assertTrue(new File(root, "dir").exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !new File(root, "dir").exists() && names().isEmpty());
    }

    @Test
    public void copiesAndMovesIntoAnotherFolder() throws Exception {
        new File(root, "a.txt").createNewFile();
        new File(root, "b.txt").createNewFile();
        new File(root, "to").mkdir();
        open();

        files.onMenuItemSelected(R.id.copy);
        // Copy with nothing selected only shows a toast.
        assertEquals(activity.getString(R.string.noFilesSelectedErrorMsg), ShadowToast.getTextOfLatestToast());

        select("a.txt");
        files.onMenuItemSelected(R.id.copy);
        // The copied file is pasted into the opened folder "to". The paste runs in the background,
        // hence the await.
        row("to").performClick();
        files.onMenuItemSelected(R.id.paste);
        await(() -> names().contains("a.txt"));
        assertTrue(new File(root, "a.txt").exists());

        // Back to the download root before selecting the file to cut.
        files.onBackPressed();
        select("b.txt");
        files.onMenuItemSelected(R.id.cut);
        row("to").performClick();
        files.onMenuItemSelected(R.id.paste);
        await(() -> names().contains("b.txt"));
        // A cut moves the file, so the source is gone after the paste.
        assertFalse(new File(root, "b.txt").exists());

        // Back lists the parent as it is now, without the moved file.
        files.onBackPressed();
        assertEquals(Arrays.asList("to", "a.txt"), names());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app's host runs
    public void aPngRowGetsItsThumbnail() throws Exception {
        // Writes a real 200 by 200 PNG so there is an image to decode into a thumbnail; the test
        // then waits until the row's icon becomes a RoundedBitmapDrawable.
        try (FileOutputStream out = new FileOutputStream(new File(root, "p.png"))) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        open();

        await(() -> ((ImageView) row("p.png").findViewById(R.id.fileTypeImage)).getDrawable()
                instanceof RoundedBitmapDrawable);
    }

    @Test
    public void selectsAllOrNone() throws IOException {
        new File(root, "a.txt").createNewFile();
        new File(root, "b.txt").createNewFile();
        open();

        files.onMenuItemSelected(R.id.checkAll);
        // checkAll selects both files and unCheckAll clears the selection.
        assertEquals(2, adapter().getSelectedFiles().size());
        files.onMenuItemSelected(R.id.unCheckAll);
        assertTrue(adapter().getSelectedFiles().isEmpty());
    }

    @Test
    public void storageNotMountedBannerUntilDismissed() {
        // The storage state is set before opening, so the banner is already shown when the screen
        // opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        open();

        View message = files.getView().findViewById(R.id.messageText);
        // The banner is the message's parent view; its visibility, not the text's, is what
        // changes.
        assertEquals(View.VISIBLE, ((View) message.getParent()).getVisibility());
        assertEquals(activity.getString(R.string.storageNotMountedMsg), ((TextView) message).getText().toString());

        files.getView().findViewById(R.id.cancelButton).performClick();
        // Dismissing stores the choice in AppSettings as well as hiding the banner.
        assertTrue(AppSettings.isStorageNotMountedMsgCancelled());
        assertEquals(View.GONE, ((View) message.getParent()).getVisibility());
    }

    @Test
    public void refreshesTheDownloadFolderWhenADownloadFinishes() throws IOException {
        open();
        // Created after opening, so it can appear only through the refresh that the broadcast
        // triggers.
        new File(root, "done.mp4").createNewFile();

        // idle() delivers the broadcast to its receivers on the main looper.
        activity.sendBroadcast(new Intent(DownloadBroadcasts.ACTION_DOWNLOAD_FINISHED));
        idle();

        assertEquals(Arrays.asList("done.mp4"), names());
    }

    @Test
    public void lifecycleCallsOutOfOrderThrow() {
        open();
        // stop() while resumed must throw, while pause then stop is accepted. A second release()
        // must throw too; this leaves the container released, so tearDown() skips every step.
        try {
            files.stop();
            fail("stop while resumed");
        } catch (IllegalStateException expected) {
        }
        files.pause();
        files.stop();
        files.release();
        try {
            files.release();
            fail("second release");
        } catch (IllegalStateException expected) {
        }
    }
}
