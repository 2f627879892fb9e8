package valnonix.apps.vd.database.table;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import valnonix.apps.vd.cache.HistoryList;
import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.HistoryMapper;
import valnonix.apps.vd.db.queue.ops.DeleteOperation;
import valnonix.apps.vd.db.queue.ops.InsertOperation;
import valnonix.apps.vd.db.queue.ops.UpdateOperation;
import valnonix.apps.vd.history.HistoryEntry;

/**
 * Browsing history: the pages kept in memory and written through the shared queue. The order
 * number grows with each new page, and the lowest ones go first when the limit is passed.
 */
public class HistoryTable {
	private static final String logTag = "HistoryTable";

	private HistoryList history;
	private DbWriteQueue writer;

	public HistoryTable(int limit) {
		this.history = new HistoryList(limit);
		this.writer = DbWriteQueue.getInstance();
		// The rows come in order-number order, so the oldest pages are added first.
		for (HistoryEntry page : HistoryMapper.fromCursor(DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"name", "url", "orderNumber"}, null, null, null, null, "orderNumber"))) {
			history.add(page);
		}
		// A stored history longer than the current limit is cut down right after loading.
		trim();
	}

	/**
	 * A page already in the history keeps its place.
	 */
	public synchronized void addPage(HistoryEntry page) {
		if (!history.contains(page)) {
			// One above the highest order, so the new page is the last to be trimmed.
			page.setOrderNumber(history.nextOrderNumber());
			history.add(page);
			writer.enqueue(new InsertOperation(TABLE_NAME, HistoryMapper.toContentValues(page)));
			trim();
		}
	}

	/**
	 * Sets the title of a page in the history; other URLs are ignored.
	 */
	public synchronized void updateTitle(String url, String title) {
		// URLs not in the history queue no update.
		if (history.findCopyByUrl(url) != null) {
			history.updateByUrl(url, title);
			ContentValues values = new ContentValues(1);
			values.put("name", title);
			// url is the primary key, so the update touches at most one row.
			writer.enqueue(new UpdateOperation(logTag, TABLE_NAME, "url=?", url, values));
		}
	}

	public synchronized List<HistoryEntry> getAll() {
		return history.copyAll();
	}

	public synchronized void setLimit(int limit) {
		history.setLimit(limit);
		trim();
	}

	public synchronized void clear() {
		history.clear();
		writer.enqueue(new DbWriteQueue.DbOperation() {
			@Override
			public void apply(SQLiteDatabase db) {
				// A null where clause deletes every row.
				db.delete(TABLE_NAME, null, null);
			}
		});
	}

	private void trim() {
		for (HistoryEntry page : history.excessItems()) {
			// Entries leave memory by order number but the database by url, the table's key.
			history.removeByOrder(page.getOrderNumber());
			writer.enqueue(new DeleteOperation(TABLE_NAME, "url", page.getUrl()));
		}
	}

	private static void createTable(SQLiteDatabase db) {
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "name TEXT,"
				+ "url TEXT PRIMARY KEY,"
				+ "orderNumber INTEGER NOT NULL"
				+ ");";
		db.execSQL(createStatement);
	}

	public static void createSchema(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * The table is added when missing; stored pages are kept.
	 */
	public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!TableUtil.tableExists(db, TABLE_NAME)) {
			createTable(db);
		}
	}

	private static final String TABLE_NAME = "history";
}
