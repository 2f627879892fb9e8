/*
 * Drives MediaScanner against Robolectric shadows: the media scanner connection shadow records the
 * paths it scans, and the content resolver shadow records deletes sent to a placeholder MediaStore
 * provider. Scans are checked with the enabler off and then on. Removals are checked as one exact
 * delete plus one prefix delete, and the prefix delete is run on a real SQLite table to show that
 * underscore and percent in a path match only themselves. A move is checked as a scan of the
 * target plus a removal of the source.
 */
package valnonix.apps.libcommon.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Keeping the gallery in step: scans only while the enabler allows, removals and moves as the
 * file browser's paste and delete use them.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app = RuntimeEnvironment.getApplication();
    private boolean enabled;
    /**
     * The enabler reads the field on each call, so a test can turn scanning on after the scanner
     * is built; it starts false.
     */
    private MediaScanner scanner = new MediaScanner(app, new MediaScanner.ScanEnabler()
    {
        @Override
        public boolean isEnabled()
        {
            return enabled;
        }
    });

    @Before
    public void setUp()
    {
        // Stands in for the system's MediaStore, which takes the deletes.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider()
        {
            @Override
            public boolean onCreate()
            {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
            {
                // Every method returns null, 0 or true; the tests read the deletes from the
                // shadow's record, not from this provider.
                return null;
            }

            @Override
            public String getType(Uri uri)
            {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values)
            {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args)
            {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args)
            {
                return 0;
            }
        });
    }

    @After
    public void tearDown()
    {
        // The saved scan paths are static in the shadow, so they are cleared after each test.
        ShadowMediaScannerConnection.reset();
    }

    @Test
    public void scansEveryFileBelowTheGivenPathsOnlyWhileEnabled() throws IOException
    {
        File album = tmp.newFolder("album");
        File a = new File(album, "a.jpg");
        File b = new File(album, "sub/b.mp4");
        b.getParentFile().mkdirs();
        a.createNewFile();
        b.createNewFile();
        File c = tmp.newFile("c.mp3");

        scanner.scan(Arrays.asList(album, c));
        // With scanning off, nothing reaches the connection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());

        enabled = true;
        scanner.scan(Arrays.asList(album, c));
        // The folder is expanded to every file below it, including the one in its subfolder, and
        // the folder paths themselves are not scanned.
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), b.getPath(), c.getPath())),
                ShadowMediaScannerConnection.getSavedPaths());
    }

    @Test
    public void removeDeletesEntriesOfThePathAndBelowItEvenWhileScansAreOffButNeverAll()
    {
        // The root path produces no delete, so only the two statements for /sdcard/album are
        // recorded.
        scanner.remove(Arrays.asList(new File("/sdcard/album"), new File("/")));

        List<ShadowContentResolver.DeleteStatement> deletes = shadowOf(app.getContentResolver()).getDeleteStatements();
        assertEquals(2, deletes.size());
        // The first statement removes the entry for the path itself; the second removes every
        // entry whose path starts with that path and a slash.
        assertEquals("_data=?", deletes.get(0).getWhere());
        assertArrayEquals(new String[]{"/sdcard/album"}, deletes.get(0).getSelectionArgs());
        // The ESCAPE clause makes a backslash-escaped underscore or percent in the argument match
        // only that character.
        assertEquals("_data LIKE ? ESCAPE '\\'", deletes.get(1).getWhere());
        assertArrayEquals(new String[]{"/sdcard/album/%"}, deletes.get(1).getSelectionArgs());
    }

    @Test
    public void removeLeavesSiblingsThatOnlyMatchItsUnderscoreAndPercent()
    {
        scanner.remove(new File("/sdcard/my_clips%"));

        // The delete of the entries below the folder, run on a table with the same column.
        ShadowContentResolver.DeleteStatement below = shadowOf(app.getContentResolver()).getDeleteStatements().get(1);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_data TEXT)");
        // The second row would match the folder only if _ and % acted as wildcards, since X stands
        // where the folder name has _ and %.
        db.execSQL("INSERT INTO files VALUES ('/sdcard/my_clips%/a.mp4'), ('/sdcard/myXclipsX/b.mp4')");
        db.delete("files", below.getWhere(), below.getSelectionArgs());
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "files", "_data = '/sdcard/myXclipsX/b.mp4'"));
        // Exactly one row is left, and it is the sibling, so the delete removed only the entry
        // below the real folder.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "files"));
    }

    @Test
    public void moveScansTheTargetAndRemovesTheSource() throws IOException
    {
        enabled = true;
        File target = tmp.newFile("renamed.mp4");

        scanner.move(new File("/sdcard/old.mp4"), target);

        assertEquals(new HashSet<>(Arrays.asList(target.getPath())), ShadowMediaScannerConnection.getSavedPaths());
        // The source is removed by its exact path, as the first delete statement.
        assertArrayEquals(new String[]{"/sdcard/old.mp4"},
                shadowOf(app.getContentResolver()).getDeleteStatements().get(0).getSelectionArgs());
    }
}
