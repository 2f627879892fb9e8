/*
 * Stores ad-block filter subscriptions in the adblock_subscriptions table and keeps each feed
 * object in step with its row. Each setter updates the object first, then writes that single
 * column by id, applied at once to the shared writable database rather than queued. Ids come from
 * an in-memory counter seeded from the largest stored id when the instance is built. The filter
 * text itself lives in FilterCache keyed by the feed's name, so removal and refresh touch both
 * stores. The static schema methods run inside DatabaseHelper's create and upgrade callbacks.
 */
package valnonix.apps.vd.database.table;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import valnonix.apps.vd.adblock.FilterSubscription;
import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.FeedMapper;
import valnonix.apps.vd.db.queue.ops.InsertOperation;
import valnonix.apps.vd.db.queue.ops.UpdateOperation;
import valnonix.apps.vd.storage.cache.FilterCache;

public class AdblockSubscriptionsTable {
	private static final String TABLE_NAME = "adblock_subscriptions";
	private static final String tag = "AdblockSubscriptionsTable";

	/**
	 * Seeded in the constructor and afterwards only advanced by allocateId, so the table is not
	 * reread for ids after construction.
	 */
	private long nextId = 0;


	private AdblockSubscriptionsTable() {
		initNextId();
	}

	public static AdblockSubscriptionsTable create() {
		return new AdblockSubscriptionsTable();
	}
	
	/**
	 * The id is set on the object before the row values are built from it, so the stored row and
	 * the object carry the same id.
	 */
	public synchronized void addSubscription(FilterSubscription feed) {
		feed.setId(allocateId());
		new InsertOperation(TABLE_NAME, FeedMapper.toContentValues(feed))
				.apply(DatabaseHelper.getInstance().getWritableDatabase());
	}
	
	public synchronized void updateAttribution(FilterSubscription feed, String attribution) {
		feed.setAttribution(attribution);
		updateStringColumn(feed.getId(), "attribution", feed.getAttribution());
	}
	
	public synchronized void updateUrl(FilterSubscription feed, String url) {
		feed.setUrl(url);
		updateStringColumn(feed.getId(), "url", feed.getUrl());
	}
	
	/**
	 * Stores the feed's fresh timestamp, then writes the payload to the filter cache under the
	 * list's name.
	 */
	public synchronized void updateLastUpdateTime(FilterSubscription feed, String payload) {
		feed.touchLastUpdateTime();
		updateLongColumn(feed.getId(), "lastUpdateTime", feed.currentTimeSeconds());
		new FilterCache().saveFilter(feed.getName(), payload);
	}
	
	public synchronized void updateExpireTime(FilterSubscription feed, long expireTime) {
		feed.setTtl(expireTime);
		updateLongColumn(feed.getId(), "expireTime", feed.getTtl());
	}
	
	/**
	 * The query is limited to one row, so the count is 0 or 1 and only existence is tested.
	 */
	public synchronized boolean containsUrl(String url) {
		boolean contains = false;
		Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, new String[]{"url"}, "url =?", new String[]{url},
						null, null, null, "1");
		if (cursor.getCount() > 0) {
			contains = true;
		}
		cursor.close();
		return contains;
	}
	
	public synchronized List<FilterSubscription> getAll() {
		return querySubscriptions();
	}
	
	public synchronized void removeSubscription(FilterSubscription feed) {
		new FilterCache().deleteFilter(feed.getName());
		DatabaseHelper.getInstance().getWritableDatabase().delete(TABLE_NAME, "id=?",
				new String[]{Long.toString(feed.getId())});
	}

	/**
	 * Starts at -1 so an empty table yields 0; with stored ids 0 and 3 the max is 3 and the next
	 * id is 4.
	 */
	private void initNextId() {
		long maxId = -1;
		List<FilterSubscription> subscriptions = querySubscriptions();
		for (FilterSubscription subscription: subscriptions) {
			if (subscription.getId() > maxId) {
				maxId = subscription.getId();
			}
		}
		nextId = maxId + 1;
	}

	private long allocateId() {
		return nextId++;
	}

	private static List<FilterSubscription> querySubscriptions() {
		return FeedMapper.fromCursor(DatabaseHelper.getInstance().getReadableDatabase()
				.query(TABLE_NAME, null, null, null, null, null, null));
	}

	private void updateStringColumn(long id, String column, String v) {
		ContentValues values = new ContentValues(1);
		values.put(column, v);
		updateRow(id, values);
	}

	private void updateLongColumn(long id, String column, long v) {
		ContentValues values = new ContentValues(1);
		values.put(column, v);
		updateRow(id, values);
	}

	private void updateRow(long id, ContentValues values) {
		new UpdateOperation(tag, TABLE_NAME, "id=?", id, values)
				.apply(DatabaseHelper.getInstance().getWritableDatabase());
	}

	private static void createTable(SQLiteDatabase db) {
		String createStatement =
				"CREATE TABLE " + TABLE_NAME + " ("
				+ "id INTEGER PRIMARY KEY,"
				+ "name TEXT NOT NULL,"
				+ "attribution TEXT NOT NULL,"
				+ "url TEXT NOT NULL,"
				+ "lastUpdateTime INTEGER NOT NULL,"
				+ "expireTime INTEGER NOT NULL"
				+ ");";
		db.execSQL(createStatement);
	}

	private static void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	/**
	 * The default feed is written with id 0, so after createSchema the first added subscription
	 * gets id 1 from initNextId.
	 */
	private static void insertDefaultSubscription(SQLiteDatabase db) {
		FilterSubscription feed = new FilterSubscription(0L, "EasyList", "https://easylist.to",
                "https://easylist.to/easylist/easylist.txt");
		insertSubscription(db, feed);
	}

	private static void insertSubscription(SQLiteDatabase db, FilterSubscription feed) {
		ContentValues values = FeedMapper.toContentValues(feed);
		new InsertOperation(TABLE_NAME, values).apply(db);
	}

	public static void createSchema(SQLiteDatabase db) {
		createTable(db);
		insertDefaultSubscription(db);
	}

	/**
	 * Versions below 3 drop and rebuild the table, so existing subscriptions are lost; the rebuilt
	 * table gets the default feed.
	 */
	public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Example: an upgrade from version 2 rebuilds the table, while one from version 3 leaves
		// it and its rows as they are.
		if (3 > oldVersion) {
			dropTable(db);
			createTable(db);
			insertDefaultSubscription(db);
		}
	}
}
