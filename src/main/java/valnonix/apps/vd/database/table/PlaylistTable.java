/*
 * Stores the segments of a stream download, one row per segment, keyed by download id and the
 * segment's position in the playlist. put queues a single batch that first deletes the old rows
 * and then inserts one row per segment. get reads the rows back sorted by that position and
 * rebuilds a MediaPlaylist of URIs and encryption flags. contains and get query the database each
 * time.
 */
package valnonix.apps.vd.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.ops.BatchOperation;
import valnonix.apps.vd.db.queue.ops.DeleteOperation;
import valnonix.apps.vd.db.queue.ops.InsertOperation;
import valnonix.apps.vd.media.MediaPlaylist;
import valnonix.apps.vd.media.MediaSource;

/**
 * The segment list of each stream download, kept so a resumed download does not load its playlist
 * again. One row a segment, in playlist order.
 */
public class PlaylistTable {
	private DbWriteQueue writer;

	public PlaylistTable() {
		this.writer = DbWriteQueue.getInstance();
	}

	/**
	 * Limited to one row, so the count only tells whether any segment is stored.
	 */
	public boolean contains(long downloadId) {
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"downloadId"}, "downloadId=?",
						new String[]{Long.toString(downloadId)}, null, null, null, "1");
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	/**
	 * The stored segments, or null when none are stored for the download.
	 */
	public MediaPlaylist get(long downloadId) {
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"uri", "encrypted"}, "downloadId=?",
						new String[]{Long.toString(downloadId)}, null, null, "segmentIndex");
		// Each row becomes a MediaSource with just its URI and encrypted flag; the flag is true
		// when the stored integer is not 0.
		List<MediaSource> sources = new ArrayList<MediaSource>(cursor.getCount());
		while (cursor.moveToNext()) {
			sources.add(new MediaSource.Builder().setUri(cursor.getString(0))
					.setEncrypted(cursor.getInt(1) != 0).build());
		}
		cursor.close();
		// A playlist stored with no segments reads back the same as one never stored. For example,
		// put with an empty list leaves only the delete, and get then returns null.
		return sources.isEmpty() ? null : new MediaPlaylist(sources);
	}

	/**
	 * Replaces the stored segments of the download in one transaction.
	 */
	public void put(long downloadId, MediaPlaylist playlist) {
		BatchOperation batch = new BatchOperation();
		// Deleting first keeps a shorter new list from leaving old rows behind. For example,
		// replacing five segments with three would otherwise leave segments 3 and 4 of the old
		// list.
		batch.add(new DeleteOperation(TABLE_NAME, "downloadId", Long.toString(downloadId)));
		List<MediaSource> sources = playlist.getSources();
		for (int i = 0; i < sources.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("downloadId", downloadId);
			// The index is the position in the source list, starting at 0, and is what get sorts
			// by.
			values.put("segmentIndex", i);
			values.put("uri", sources.get(i).getUri());
			values.put("encrypted", sources.get(i).isEncrypted() ? 1 : 0);
			batch.add(new InsertOperation(TABLE_NAME, values));
		}
		writer.enqueue(batch);
	}

	public void remove(long downloadId) {
		writer.enqueue(new DeleteOperation(TABLE_NAME, "downloadId", Long.toString(downloadId)));
	}

	/**
	 * The composite key allows one row for each segment index of a download.
	 */
	private static void createTable(SQLiteDatabase db) {
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "downloadId INTEGER NOT NULL,"
				+ "segmentIndex INTEGER NOT NULL,"
				+ "uri TEXT NOT NULL,"
				+ "encrypted INTEGER NOT NULL,"
				+ "PRIMARY KEY (downloadId, segmentIndex)"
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

	private static final String TABLE_NAME = "playlist";
}
