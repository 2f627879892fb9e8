/*
 * Stores one row per chunk of a download, keyed by download id and chunk index. Each read runs a
 * fresh query rather than using a cache. saveChunk and removeChunks only build an operation and
 * hand it to the shared write queue, and the queue later applies it to the database.
 */
package valnonix.apps.vd.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.ops.DeleteOperation;
import valnonix.apps.vd.db.queue.ops.InsertOperation;
import valnonix.apps.vd.dm.model.DownloadChunk;

/**
 * The chunk store: the ranged parts of each plain download with their progress, read back when a
 * download resumes. Writes go through the shared queue; reads see the database.
 */
public class DownloadChunkTable {
	private DbWriteQueue writer;

	public DownloadChunkTable() {
		this.writer = DbWriteQueue.getInstance();
	}

	/**
	 * The query stops at one row ("1" is the limit), so the count is 0 or 1 and answers only
	 * whether any chunk exists.
	 */
	public boolean hasChunks(long downloadId) {
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"downloadId"}, "downloadId=?",
						new String[]{Long.toString(downloadId)}, null, null, null, "1");
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	/**
	 * The chunks of one download in index order; an empty list when none are stored.
	 */
	public List<DownloadChunk> getChunks(long downloadId) {
		// The column order here must match the DownloadChunk constructor's argument order: id,
		// index, start, position, size, resume position, downloaded size. Sorting by chunkIndex
		// returns the parts in index order whatever order they were written in.
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"downloadId", "chunkIndex", "startPosition", "position",
								"size", "resumePosition", "downloadedSize"}, "downloadId=?",
						new String[]{Long.toString(downloadId)}, null, null, "chunkIndex");
		// Sized from the row count so the list does not grow while filling; with no rows it is
		// simply empty.
		List<DownloadChunk> chunks = new ArrayList<DownloadChunk>(cursor.getCount());
		while (cursor.moveToNext()) {
			chunks.add(new DownloadChunk(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
					cursor.getLong(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6)));
		}
		cursor.close();
		return chunks;
	}

	/**
	 * Stores the chunk, replacing the earlier state of the same download and index.
	 */
	public void saveChunk(DownloadChunk chunk) {
		// The keys are the column names of createTable; downloadId and chunkIndex together are the
		// primary key.
		ContentValues values = new ContentValues();
		values.put("downloadId", chunk.getDownloadId());
		values.put("chunkIndex", chunk.getIndex());
		values.put("startPosition", chunk.getStartPosition());
		values.put("position", chunk.getPosition());
		values.put("size", chunk.getSize());
		values.put("resumePosition", chunk.getResumePosition());
		values.put("downloadedSize", chunk.getDownloadedSize());
		writer.enqueue(new InsertOperation(TABLE_NAME, values));
	}

	public void removeChunks(long downloadId) {
		// Matches on downloadId alone, so every chunk of that download goes in one delete.
		writer.enqueue(new DeleteOperation(TABLE_NAME, "downloadId", Long.toString(downloadId)));
	}

	private static void createTable(SQLiteDatabase db) {
		// The composite key allows at most one row for each index of a download.
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "downloadId INTEGER NOT NULL,"
				+ "chunkIndex INTEGER NOT NULL,"
				+ "startPosition INTEGER NOT NULL,"
				+ "position INTEGER NOT NULL,"
				+ "size INTEGER NOT NULL,"
				+ "resumePosition INTEGER NOT NULL,"
				+ "downloadedSize INTEGER NOT NULL,"
				+ "PRIMARY KEY (downloadId, chunkIndex)"
				+ ");";
		db.execSQL(createStatement);
	}

	public static void createSchema(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * Only creates the table when it is absent; the version numbers are not read, and existing
	 * rows stay.
	 */
	public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!TableUtil.tableExists(db, TABLE_NAME)) {
			createTable(db);
		}
	}

	private static final String TABLE_NAME = "download_chunk";
}
