/*
 * Runs the database facade AppDatabase on Robolectric's SQLite, in native graphics mode so the
 * Bitmap icons are real bitmaps. Writes pass through the DbWriteQueue writer thread, so most tests
 * write, call restart, then read, checking what survives reopening rather than what objects hold.
 * setUp clears the static facade and helper by reflection before each test. The two upgrade tests
 * first lay down an older-version database file. One test holds the writer so two jobs share a
 * batch and checks that the failing one leaves the other in place.
 */
package valnonix.apps.vd.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import valnonix.apps.vd.adblock.FilterSubscription;
import valnonix.apps.vd.database.table.BookmarkTable;
import valnonix.apps.vd.database.table.DownloadTable;
import valnonix.apps.vd.database.table.PlaylistTable;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.dm.model.DownloadChunk;
import valnonix.apps.vd.dm.model.DownloadItem;
import valnonix.apps.vd.history.Bookmark;
import valnonix.apps.vd.history.HistoryEntry;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.media.MediaSource;

/**
 * Each job through the facade on Robolectric's SQLite; restart() drops every open table and the
 * database helper, as a new process would, once the write queue has run dry.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppDatabaseTest {

    /**
     * Dropping the facade and closing the helper before each test keeps any cached table or open
     * connection from carrying over from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        setStatic(AppDatabase.class, "instance", null);
        closeDatabase();
    }

    @Test
    public void bookmarksAreAddedEditedGivenIconsAndRemovedAcrossRestarts() throws Exception {
        // Both bookmarks start with 8x8 icons; the later update to 16x16 is what the width check
        // after restart tells apart.
        AppDatabase.getBookmarks().addBookmark(new Bookmark("News", "https://news.example/", icon(8)));
        AppDatabase.getBookmarks().addBookmark(new Bookmark("Mail", "https://mail.example/", icon(8)));
        Bookmark news = AppDatabase.getBookmarks().getBookmark("https://news.example/");
        news.setTitle("Daily news");
        AppDatabase.getBookmarks().updateBookmark(news);
        AppDatabase.getBookmarks().updateIcon(news, icon(16));
        restart();

        assertEquals(2, AppDatabase.getBookmarks().getAll().size());
        Bookmark stored = AppDatabase.getBookmarks().getBookmark("https://news.example/");
        assertEquals("Daily news", stored.getTitle());
        assertEquals(16, stored.getBitmap().getWidth());
        assertTrue(AppDatabase.getBookmarks().hasBookmark("https://mail.example/"));

        AppDatabase.getBookmarks().removeBookmark(AppDatabase.getBookmarks().getBookmark("https://mail.example/"));
        restart();
        assertFalse(AppDatabase.getBookmarks().hasBookmark("https://mail.example/"));
        assertEquals(1, AppDatabase.getBookmarks().getAll().size());
    }

    @Test
    public void historyKeepsTitlesTrimsOldestFirstAndClears() throws Exception {
        // With room for 3 pages, adding a, b, c and d drops a, the oldest, leaving b, c and d in
        // insertion order.
        AppDatabase.getInstance().setHistorySize(3);
        for (String page : Arrays.asList("a", "b", "c", "d")) {
            AppDatabase.getHistory().addPage(new HistoryEntry("https://" + page + ".example/"));
        }
        AppDatabase.getHistory().updateTitle("https://c.example/", "Page C");
        restart();
        // restart discarded the AppDatabase instance the size was set on, so it is set again on
        // the new one.
        AppDatabase.getInstance().setHistorySize(3);

        assertEquals(Arrays.asList("https://b.example/", "https://c.example/", "https://d.example/"),
                urls(AppDatabase.getHistory().getAll()));
        assertEquals("Page C", AppDatabase.getHistory().getAll().get(1).getName());

        // Shrinking the limit to 1 trims at once, keeping only the newest page, d.
        AppDatabase.getInstance().setHistorySize(1);
        assertEquals(Arrays.asList("https://d.example/"), urls(AppDatabase.getHistory().getAll()));

        AppDatabase.getInstance().clear();
        restart();
        assertTrue(AppDatabase.getHistory().getAll().isEmpty());
    }

    @Test
    public void subscriptionsKeepNameAndUrlAcrossRestarts() throws Exception {
        AppDatabase.getFilterStore().addSubscription(new FilterSubscription("My list", "https://lists.example/my.txt"));
        restart();

        List<FilterSubscription> subscriptions = AppDatabase.getFilterStore().getAll();
        // Two rows: the default subscription the database starts with, then the one added here.
        assertEquals(2, subscriptions.size());
        // The default row: the title in url, the homepage in name, the list's address in path.
        assertEquals("EasyList", subscriptions.get(0).getName());
        assertEquals("https://easylist.to", subscriptions.get(0).getAttribution());
        assertEquals("https://easylist.to/easylist/easylist.txt", subscriptions.get(0).getUrl());
        assertEquals("My list", subscriptions.get(1).getName());
        assertEquals("https://lists.example/my.txt", subscriptions.get(1).getUrl());
        assertTrue(AppDatabase.getFilterStore().containsUrl("https://lists.example/my.txt"));
    }

    @Test
    public void whiteListMatchesStrippedHostsAfterRestart() throws Exception {
        AppDatabase.getWhiteListStore().add("www.shop.example");
        AppDatabase.getWhiteListStore().add("m.news.example");
        AppDatabase.getWhiteListStore().add("blog.example");
        AppDatabase.getWhiteListStore().remove("blog.example");
        restart();

        assertEquals(2, AppDatabase.getWhiteListStore().getAll().size());
        List<String> normalized = AppDatabase.getWhiteListStore().getNormalizedHostnames();
        assertTrue(normalized.contains("shop.example"));
        assertTrue(normalized.contains("news.example"));
        assertEquals(2, normalized.size());
    }

    @Test
    public void downloadRowsChunksAndSegmentProgressSurviveRestart() throws Exception {
        DownloadTable downloads = AppDatabase.downloads();
        // Id -1 is passed for new rows; add gives each item its id, which the later lookups and
        // the plus-one comparison depend on.
        DownloadItem first = new DownloadItem(-1, "a.mp4", "https://files.example/a.mp4", "/sdcard/a.mp4", false);
        DownloadItem second = new DownloadItem(-1, "b.ts", "https://files.example/b.m3u8", "/sdcard/b", true);
        downloads.add(first);
        downloads.add(second);
        // Status 16 with error code 2005 must read back as waiting for battery; 400 of 1000 bytes
        // also reads back, with the size known.
        first.setStatus(16);
        first.setErrorCode(2005);
        first.setTotalBytes(1000);
        first.setDownloadedBytes(400);
        downloads.update(first);
        // Chunks are saved out of order: after restart getChunks returns the chunk saved second
        // first, with position 300, and the first-saved one next, with 100 bytes downloaded.
        AppDatabase.chunks().saveChunk(new DownloadChunk(first.getId(), 1, 500, 600, 500, 1000, 100));
        AppDatabase.chunks().saveChunk(new DownloadChunk(first.getId(), 0, 0, 300, 500, 1000, 300));
        // Segment progress for the stream row is the pair 3 and 10, read back later as the array
        // {3, 10}.
        AppDatabase.getSegmentProgress().setProgress(second.getId(), 3, 10);
        restart();

        assertEquals(2, AppDatabase.downloads().getAll().size());
        DownloadItem stored = AppDatabase.downloads().get(first.getId());
        assertTrue(stored.isWaitingForBattery());
        assertEquals(400, stored.getDownloadedBytes());
        assertFalse(stored.isSizeUnknown());
        assertTrue(AppDatabase.downloads().get(second.getId()).isQueued());
        assertTrue(AppDatabase.downloads().get(second.getId()).isStreamDownload());

        List<DownloadChunk> chunks = AppDatabase.chunks().getChunks(first.getId());
        assertEquals(2, chunks.size());
        assertEquals(300, chunks.get(0).getPosition());
        assertEquals(100, chunks.get(1).getDownloadedSize());
        assertTrue(AppDatabase.getSegmentProgress().contains(second.getId()));
        assertTrue(Arrays.equals(new long[]{3, 10}, AppDatabase.getSegmentProgress().getProgress(second.getId())));

        // New ids continue after the stored ones; removing clears the row and its chunks.
        DownloadItem third = new DownloadItem(-1, "c.mp4", "https://files.example/c.mp4", "/sdcard/c.mp4", false);
        AppDatabase.downloads().add(third);
        // The next id is the highest stored id plus one, so ids keep counting after a restart.
        assertEquals(second.getId() + 1, third.getId());
        AppDatabase.downloads().remove(first.getId());
        AppDatabase.chunks().removeChunks(first.getId());
        AppDatabase.getSegmentProgress().remove(second.getId());
        restart();
        assertFalse(AppDatabase.downloads().contains(first.getId()));
        assertFalse(AppDatabase.chunks().hasChunks(first.getId()));
        assertNull(AppDatabase.getSegmentProgress().getProgress(second.getId()));
        assertTrue(AppDatabase.downloads().contains(third.getId()));
    }

    @Test
    public void aFailingGroupWriteRollsBackAloneAndTheWriterGoesOn() throws Exception {
        // The tables are read first, as the held writer keeps the database; it is held until the
        // next writes are queued, so they land in one batch.
        BookmarkTable bookmarks = AppDatabase.getBookmarks();
        PlaylistTable playlists = AppDatabase.playlists();
        final CountDownLatch held = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The blocking job counts held down once the writer runs it, then waits on release for up
        // to 10 seconds.
        DbWriteQueue.getInstance().enqueue(new DbWriteQueue.DbOperation() {
            @Override
            public void apply(SQLiteDatabase db) {
                held.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // Goes on only once the writer is inside the blocking job, so the next two writes queue
        // behind it.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        bookmarks.addBookmark(new Bookmark("News", "https://news.example/", icon(8)));
        // A segment without its address breaks the NOT NULL column inside the playlist's group.
        playlists.put(5, new MediaPlaylist(Arrays.asList(
                new MediaSource.Builder().setUri("1.ts").build(), new MediaSource.Builder().build())));
        release.countDown();
        restart();

        // The bookmark written in the same batch survives while playlist 5 reads back as null, so
        // only the failing group was undone.
        assertTrue(AppDatabase.getBookmarks().hasBookmark("https://news.example/"));
        assertNull(AppDatabase.playlists().get(5));
        // A write after the failure still lands, showing the writer thread goes on working.
        AppDatabase.getHistory().addPage(new HistoryEntry("https://later.example/"));
        restart();
        assertEquals(1, AppDatabase.getHistory().getAll().size());
    }

    @Test
    public void databaseOfVersionThreeUpgradesKeepingItsRows() throws Exception {
        // Version 3 file: a bookmark row with id 4, a subscriptions table with one row, and an
        // empty whitelist table; none of the statements creates a history or downloads table.
        oldDatabase(3, "INSERT INTO bookmark VALUES (4, 'Old', 'https://old.example/', 'k')",
                "CREATE TABLE adblock_subscriptions (id INTEGER PRIMARY KEY, name TEXT NOT NULL,"
                + " attribution TEXT NOT NULL, url TEXT NOT NULL, lastUpdateTime INTEGER NOT NULL, expireTime INTEGER NOT NULL)",
                "INSERT INTO adblock_subscriptions VALUES (7, 'Kept', 'https://kept.example', 'https://kept.example/l.txt', 0, 1)",
                "CREATE TABLE adblock_whitelist (hostname TEXT PRIMARY KEY)");

        assertEquals("Old", AppDatabase.getBookmarks().getBookmark("https://old.example/").getTitle());
        assertEquals(1, AppDatabase.getFilterStore().getAll().size());
        assertEquals("Kept", AppDatabase.getFilterStore().getAll().get(0).getName());
        // The downloads table, absent from the old file, must exist and be empty after the
        // upgrade.
        assertTrue(AppDatabase.downloads().getAll().isEmpty());
        AppDatabase.getHistory().addPage(new HistoryEntry("https://new.example/"));
        AppDatabase.getWhiteListStore().add("new.example");
        restart();
        assertEquals(1, AppDatabase.getHistory().getAll().size());
        // Opening has moved the file to version 4; the history write surviving the restart shows
        // the new table is usable.
        assertEquals(4, DatabaseHelper.getInstance().getReadableDatabase().getVersion());
    }

    @Test
    public void databaseOfVersionTwoGetsEasyListInItsRebuiltTable() throws Exception {
        // The version 2 subscriptions table has only an id column, so the upgrade must rebuild it;
        // the rebuilt table is expected to hold only the default subscription.
        oldDatabase(2, "CREATE TABLE adblock_subscriptions (id INTEGER PRIMARY KEY)");

        List<FilterSubscription> subscriptions = AppDatabase.getFilterStore().getAll();
        assertEquals(1, subscriptions.size());
        assertEquals("EasyList", subscriptions.get(0).getName());
    }

    /** An older version's database file with a bookmark table and these statements run on it. */
    private static void oldDatabase(int version, String... statements) {
        // database.db in the app's database directory is the file the helper opens; its parent
        // directory may not exist yet in a fresh Robolectric app.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("database.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY, name TEXT NOT NULL, url TEXT NOT NULL, icon TEXT NOT NULL)");
        for (String statement : statements) {
            old.execSQL(statement);
        }
        // SQLite's user_version records the old version for the next opening to compare.
        old.setVersion(version);
        old.close();
    }

    /**
     * Collects each entry's URL in list order, so the comparisons also check order.
     */
    private static List<String> urls(List<HistoryEntry> pages) {
        List<String> urls = new ArrayList<String>();
        for (HistoryEntry page : pages) {
            urls.add(page.getUrl());
        }
        return urls;
    }

    /**
     * A blank square ARGB bitmap; its width is all the bookmark checks compare.
     */
    private static Bitmap icon(int size) {
        return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    /**
     * Lets the queued writes land, then forgets every open table and the database, so the next
     * call reads all back from the file.
     */
    private static void restart() throws Exception {
        // Once this no-op marker job runs, the jobs queued before it have been taken up by the
        // writer.
        final CountDownLatch written = new CountDownLatch(1);
        DbWriteQueue.getInstance().enqueue(new DbWriteQueue.DbOperation() {
            @Override
            public void apply(SQLiteDatabase db) {
                written.countDown();
            }
        });
        assertTrue(written.await(10, TimeUnit.SECONDS));
        // The writer has ended its transaction once it waits for the next operation again.
        long deadline = System.currentTimeMillis() + 10000;
        // WAITING with an empty queue means the writer is idle between jobs; polling every 5 ms,
        // the test fails if that takes over 10 seconds.
        while (DbWriteQueue.getInstance().getState() != Thread.State.WAITING
                || DbWriteQueue.getInstance().pendingCount() > 0) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
        // The facade is dropped before the helper is closed and forgotten, so the next AppDatabase
        // call builds fresh tables on a reopened database.
        setStatic(AppDatabase.class, "instance", null);
        closeDatabase();
    }

    private static void closeDatabase() throws Exception {
        DatabaseHelper.getInstance().close();
        setStatic(DatabaseHelper.class, "instance", null);
    }

    /**
     * Writes a private static field by reflection; the null target works only because the field is
     * static.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
