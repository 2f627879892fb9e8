/*
 * Manages bookmarks through an in-memory ItemCache that is loaded from the bookmark table at
 * construction and then serves every read. Each change updates the cache first and enqueues an
 * operation on DbWriteQueue. The nested operation classes pair row changes with IconStorage, so a
 * bookmark's icon file is saved after a successful insert and deleted together with its row. Ids
 * come from a counter seeded from the largest cached id. The static schema methods are called from
 * DatabaseHelper's create and upgrade callbacks.
 */
package valnonix.apps.vd.database.table;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.cache.IconStorage;
import valnonix.apps.vd.cache.ItemCache;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.BookmarkMapper;
import valnonix.apps.vd.db.queue.ops.UpdateOperation;
import valnonix.apps.vd.helper.AppPromo;
import valnonix.apps.vd.history.Bookmark;

public class BookmarkTable {
	private static final String logTag = "BookmarkTable";

	private ItemCache bookmarkCache;
	private DbWriteQueue writer;

	/**
	 * Static, so it is shared by all instances, and each constructor reseeds it from that
	 * instance's cache.
	 */
	private static long nextId = 0;


	/**
	 * loadBookmarks must run before initNextId, because the counter is derived from the ids
	 * already in the cache.
	 */
	private BookmarkTable() {
		this.bookmarkCache = new ItemCache();
		this.writer = DbWriteQueue.getInstance();
		loadBookmarks();
		initNextId();
	}

	public static BookmarkTable create() {
		return new BookmarkTable();
	}

	/**
	 * A bookmark whose URL is already cached is ignored, so it gets no id and nothing is queued.
	 */
	public synchronized void addBookmark(Bookmark bookmark) {
		if (!bookmarkCache.containsUrl(bookmark)) {
			bookmark.setId(allocateId());
			bookmarkCache.add(bookmark);
			writer.enqueue(new BookmarkInsertOperation(bookmark.copy()));
		}
	}

	public synchronized void updateBookmark(Bookmark bookmark) {
		if (bookmarkCache.contains(bookmark)) {
			bookmarkCache.replace(bookmark);
			writer.enqueue(new BookmarkUpdateOperation(bookmark));
		}
	}

	/**
	 * Only the icon file is written by the queued operation; the bookmark row itself is not
	 * updated.
	 */
	public synchronized void updateIcon(Bookmark bookmark, Bitmap icon) {
		if (bookmarkCache.contains(bookmark)) {
			bookmark.setBitmap(icon);
			bookmarkCache.setIcon(bookmark.getId(), icon);
			writer.enqueue(new BookmarkIconOperation(bookmark.copy()));
		}
	}

	public synchronized boolean hasBookmark(String url) {
		return bookmarkCache.findByUrl(url) != null;
	}

	public synchronized Bookmark getBookmark(String url) {
		return bookmarkCache.findByUrl(url);
	}

	public synchronized List<Bookmark> getAll() {
		return bookmarkCache.getAll();
	}

	/**
	 * The removal is queued whether or not the bookmark was in the cache.
	 */
	public synchronized void removeBookmark(Bookmark bookmark) {
		bookmarkCache.remove(bookmark);
		writer.enqueue(new BookmarkRemoveOperation(bookmark));
	}

	private void loadBookmarks() {
		for (Bookmark record: queryAllBookmarks()) {
			bookmarkCache.add(record);
		}
	}

	private void initNextId() {
		Set<Long> ids = bookmarkCache.getIds();
		// Example: cached ids 2 and 5 give nextId 6; an empty cache gives 0.
		nextId = ids.isEmpty() ? 0 : Collections.max(ids) + 1;
	}

	private long allocateId() {
		return nextId++;
	}

	private static List<Bookmark> queryAllBookmarks() {
		return queryBookmarks(DatabaseHelper.getInstance().getReadableDatabase());
	}

	private static List<Bookmark> queryBookmarks(SQLiteDatabase db) {
		return BookmarkMapper.fromCursor(db.query(TABLE_NAME, null, null, null, null, null, null));
	}

	private static void createTable(SQLiteDatabase db) {
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "id INTEGER PRIMARY KEY,"
				+ "name TEXT NOT NULL,"
				+ "url TEXT NOT NULL,"
				+ "icon TEXT NOT NULL"
				+ ");";
		db.execSQL(createStatement);
	}

	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	public static void createSchema(SQLiteDatabase db) {
		createTable(db);
	}

	public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		// From an older version to 4 the rows are kept and only icons and promo bookmarks are
		// cleared; for any other target version the table is dropped and recreated, losing all
		// bookmarks.
		if (4 > oldVersion) {
			if (newVersion == 4) {
				migrateIcons(db);
			} else {
				recreateTable(db);
			}
		}
	}

	// Deletes every stored icon and removes promo app bookmarks
	public static void migrateIcons(SQLiteDatabase db) {
		IconStorage iconStorage = new IconStorage();
		List<Bookmark> bookmarks = queryBookmarks(db);
		for (Bookmark bookmark: bookmarks) {
			iconStorage.delete(bookmark.getKey());
			if (AppPromo.isPromoUrl(bookmark.getUrl())) {
				new BookmarkRemoveOperation(bookmark).apply(db);
			}
		}
	}

	public static void recreateTable(SQLiteDatabase db) {
		dropTable(db);
		createTable(db);
	}


	private static class BookmarkUpdateOperation extends UpdateOperation {
		public BookmarkUpdateOperation(Bookmark bookmark) {
			super(logTag, TABLE_NAME, "id=?", bookmark.getId(), BookmarkMapper.toContentValues(bookmark));
		}
	}

	private static class BookmarkInsertOperation implements DbWriteQueue.DbOperation {
		private static final String logTag = "BookmarkInsertOperation";

		private Bookmark bookmark;

		public BookmarkInsertOperation(Bookmark bookmark) {
			this.bookmark = bookmark;
		}

		@Override
		public void apply(SQLiteDatabase db) {
			// insert returns -1 on failure, so the icon file is written only when the row was
			// stored.
			if (db.insert(TABLE_NAME, null, BookmarkMapper.toContentValues(bookmark)) != -1) {
				new IconStorage().save(bookmark.getKey(), bookmark.getBitmap());
			} else {
				Logger.error(logTag, "Can't insert bookmark id == " + bookmark.getId() + ", name: " + bookmark.getTitle());
			}
		}
	}

	private static class BookmarkIconOperation implements DbWriteQueue.DbOperation {
		private Bookmark bookmark;

		public BookmarkIconOperation(Bookmark bookmark) {
			this.bookmark = bookmark;
		}

		@Override
		public void apply(SQLiteDatabase db) {
			new IconStorage().save(bookmark.getKey(), bookmark.getBitmap());
		}
	}

	private static class BookmarkRemoveOperation implements DbWriteQueue.DbOperation {
		private Bookmark bookmark;

		public BookmarkRemoveOperation(Bookmark bookmark) {
			this.bookmark = bookmark;
		}

		@Override
		public void apply(SQLiteDatabase db) {
			// Deletes both the row by id and the icon file by key; migrateIcons also applies this
			// directly on the upgrade database to drop promo bookmarks.
			db.delete(TABLE_NAME, "id=?", new String[] { Long.toString(bookmark.getId()) });
			new IconStorage().delete(bookmark.getKey());
		}
	}
	
	private static final String TABLE_NAME = "bookmark";
}
