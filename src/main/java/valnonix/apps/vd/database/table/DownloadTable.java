/*
 * Keeps every download in an insertion-ordered map, loaded once in id order when the table is
 * made, and mirrors each change to the database through the shared write queue. add assigns the id
 * and then goes through update, which replaces the entry in memory and queues a write of all
 * columns. Every reader is answered from memory under the object's lock, never from the database.
 */
package valnonix.apps.vd.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.ops.DeleteOperation;
import valnonix.apps.vd.db.queue.ops.InsertOperation;
import valnonix.apps.vd.dm.model.DownloadItem;

/**
 * The downloads, held in memory (the download list reads them every 100 ms) and written through
 * the shared queue.
 */
public class DownloadTable {
	private Map<Long, DownloadItem> downloads = new LinkedHashMap<Long, DownloadItem>();
	private DbWriteQueue writer;
	/**
	 * After loading this is one past the last id read; the rows come sorted by id, so that is the
	 * largest. For example, stored ids 3 and 7 give 8, and an empty table gives 0.
	 */
	private long nextId = 0;

	public DownloadTable() {
		this.writer = DbWriteQueue.getInstance();
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, COLUMNS, null, null, null, null, "id");
		while (cursor.moveToNext()) {
			// The cursor indexes follow COLUMNS; the stream flag is stored as an integer and read
			// back as true when it is not 0.
			DownloadItem item = new DownloadItem(cursor.getLong(0), cursor.getString(1),
					cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getInt(5),
					cursor.getLong(6), cursor.getLong(7), cursor.getLong(8), cursor.getInt(9) != 0);
			downloads.put(item.getId(), item);
			nextId = item.getId() + 1;
		}
		cursor.close();
	}

	/**
	 * Gives the download the next free id and stores it.
	 */
	public synchronized void add(DownloadItem item) {
		// Any id the item already carried is overwritten, and the post-increment means the next
		// add gets the following number.
		item.setId(nextId++);
		update(item);
	}

	/**
	 * Stores the download's current state under its id.
	 */
	public synchronized void update(DownloadItem item) {
		// Putting an existing key into a LinkedHashMap keeps its place, so an updated download
		// stays where it was in getAll.
		downloads.put(item.getId(), item);
		writer.enqueue(new InsertOperation(TABLE_NAME, toContentValues(item)));
	}

	public synchronized void remove(long id) {
		// An id that is not held in memory queues no delete, so removing it twice writes only
		// once.
		if (downloads.remove(id) != null) {
			writer.enqueue(new DeleteOperation(TABLE_NAME, "id", Long.toString(id)));
		}
	}

	public synchronized boolean contains(long id) {
		return downloads.containsKey(id);
	}

	public synchronized DownloadItem get(long id) {
		return downloads.get(id);
	}

	public synchronized List<DownloadItem> getAll() {
		// Returns a new list so callers can iterate while other threads add or remove entries. The
		// DownloadItem objects in it are the same ones the map holds.
		return new ArrayList<DownloadItem>(downloads.values());
	}

	private static ContentValues toContentValues(DownloadItem item) {
		ContentValues values = new ContentValues();
		values.put("id", item.getId());
		values.put("name", item.getName());
		values.put("url", item.getUrl());
		values.put("filePath", item.getFilePath());
		values.put("status", item.getStatus());
		values.put("errorCode", item.getErrorCode());
		values.put("totalBytes", item.getTotalBytes());
		values.put("size", item.getSize());
		values.put("downloadedBytes", item.getDownloadedBytes());
		// Stored as 1 or 0 for the NOT NULL integer column.
		values.put("stream", item.isStreamDownload() ? 1 : 0);
		return values;
	}

	private static void createTable(SQLiteDatabase db) {
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "id INTEGER PRIMARY KEY,"
				+ "name TEXT NOT NULL,"
				+ "url TEXT NOT NULL,"
				+ "filePath TEXT NOT NULL,"
				+ "status INTEGER NOT NULL,"
				+ "errorCode INTEGER NOT NULL,"
				+ "totalBytes INTEGER NOT NULL,"
				+ "size INTEGER NOT NULL,"
				+ "downloadedBytes INTEGER NOT NULL,"
				+ "stream INTEGER NOT NULL"
				+ ");";
		db.execSQL(createStatement);
	}

	public static void createSchema(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * The table is added when missing; stored downloads are kept.
	 */
	public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!TableUtil.tableExists(db, TABLE_NAME)) {
			createTable(db);
		}
	}

	/**
	 * The constructor reads the cursor by position, so this order and the one in the DownloadItem
	 * construction must stay the same.
	 */
	private static final String[] COLUMNS = { "id", "name", "url", "filePath", "status", "errorCode",
			"totalBytes", "size", "downloadedBytes", "stream" };
	private static final String TABLE_NAME = "download";
}
