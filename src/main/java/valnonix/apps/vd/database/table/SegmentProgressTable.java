/*
 * Holds each stream download's segment counts in memory, loaded from every stored row when the
 * table is made. setProgress replaces the pair in memory and queues a write; reads are answered
 * from the map under the object's lock. remove queues a delete only for a download that is
 * present.
 */
package valnonix.apps.vd.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.ops.DeleteOperation;
import valnonix.apps.vd.db.queue.ops.InsertOperation;

/**
 * Segment progress of the stream (HLS) downloads: per download, the segments done and the segments
 * in all.
 */
public class SegmentProgressTable {
	/**
	 * Each value is a two-element array: index 0 is the segments done, index 1 the total.
	 */
	private Map<Long, long[]> progress = new HashMap<Long, long[]>();
	private DbWriteQueue writer;

	public SegmentProgressTable() {
		this.writer = DbWriteQueue.getInstance();
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"downloadId", "doneSegments", "totalSegments"},
						null, null, null, null, null);
		while (cursor.moveToNext()) {
			progress.put(cursor.getLong(0), new long[]{cursor.getLong(1), cursor.getLong(2)});
		}
		cursor.close();
	}

	public synchronized boolean contains(long downloadId) {
		return progress.containsKey(downloadId);
	}

	/**
	 * Returns {segments done, segments in all}, or null for a download not in the table.
	 */
	public synchronized long[] getProgress(long downloadId) {
		long[] value = progress.get(downloadId);
		// A copy is returned so that a caller who changes it cannot alter the stored counts.
		return value != null ? value.clone() : null;
	}

	public synchronized void setProgress(long downloadId, long doneSegments, long totalSegments) {
		// A fresh array each time, so a copy handed out earlier keeps the old numbers.
		progress.put(downloadId, new long[]{doneSegments, totalSegments});
		ContentValues values = new ContentValues();
		values.put("downloadId", downloadId);
		values.put("doneSegments", doneSegments);
		values.put("totalSegments", totalSegments);
		writer.enqueue(new InsertOperation(TABLE_NAME, values));
	}

	public synchronized void remove(long downloadId) {
		// A download not in the map queues no delete.
		if (progress.remove(downloadId) != null) {
			writer.enqueue(new DeleteOperation(TABLE_NAME, "downloadId", Long.toString(downloadId)));
		}
	}

	private static void createTable(SQLiteDatabase db) {
		// downloadId is the primary key, so the table holds one progress row per download.
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "downloadId INTEGER PRIMARY KEY,"
				+ "doneSegments INTEGER NOT NULL,"
				+ "totalSegments INTEGER NOT NULL"
				+ ");";
		db.execSQL(createStatement);
	}

	public static void createSchema(SQLiteDatabase db) {
		createTable(db);
	}

	public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!TableUtil.tableExists(db, TABLE_NAME)) {
			createTable(db);
		}
	}

	private static final String TABLE_NAME = "download_queue";
}
