/*
 * Provides one process-wide SQLite helper for the app database and one shared connection to it.
 * getInstance lazily builds the helper against the application context. The first
 * getWritableDatabase or getReadableDatabase call opens the database, which runs onCreate on a
 * fresh install or onUpgrade when the stored version is below VERSION. Later calls return the
 * cached handle until close clears it. Schema work is delegated to each table class's static
 * createSchema and upgradeSchema.
 */
package valnonix.apps.vd.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.application.MyApplication;
import valnonix.apps.vd.database.table.AdblockSubscriptionsTable;
import valnonix.apps.vd.database.table.AdblockWhitelistTable;
import valnonix.apps.vd.database.table.BookmarkTable;
import valnonix.apps.vd.database.table.DownloadChunkTable;
import valnonix.apps.vd.database.table.DownloadTable;
import valnonix.apps.vd.database.table.HistoryTable;
import valnonix.apps.vd.database.table.PlaylistTable;
import valnonix.apps.vd.database.table.SegmentProgressTable;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String logTag = "DatabaseHelper";
	private static final String DATABASE_NAME = "database.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers on the next
	 * open of an existing database.
	 */
	private static final int VERSION = 4;

	private static DatabaseHelper instance;
	/**
	 * Static so every caller shares one open connection, for reads and writes alike.
	 */
	private static SQLiteDatabase database;

	/**
	 * Synchronized on the class, so concurrent first calls still build a single helper.
	 */
	public synchronized static DatabaseHelper getInstance() {
		if (instance == null) {
			instance = new DatabaseHelper();
		}
		return instance;
	}

	private DatabaseHelper() {
		super(MyApplication.getInstance(), DATABASE_NAME, null, VERSION);
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		openWritableDatabase();
		return database;
	}

	/**
	 * Returns the same writable handle, so callers asking for read access can still write through
	 * it.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		return getWritableDatabase();
	}

	/**
	 * Clearing the cached handle after super.close makes the next get call reopen the database
	 * instead of returning a closed one.
	 */
	@Override
	public synchronized void close() {
		super.close();
		database = null;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.debug(logTag, "DbHelper.onCreate");
		DownloadTable.createSchema(db);
		HistoryTable.createSchema(db);
		SegmentProgressTable.createSchema(db);
		BookmarkTable.createSchema(db);
		DownloadChunkTable.createSchema(db);
		PlaylistTable.createSchema(db);
        AdblockSubscriptionsTable.createSchema(db);
        AdblockWhitelistTable.createSchema(db);
	}

	/**
	 * Every table receives the same version pair and decides by oldVersion whether to act, so a
	 * new version step must be handled inside each affected table class.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug(logTag, "DbHelper.onUpgrade from version: " + oldVersion + ", to version: " + newVersion);
		DownloadTable.upgradeSchema(db, oldVersion, newVersion);
		HistoryTable.upgradeSchema(db, oldVersion, newVersion);
		SegmentProgressTable.upgradeSchema(db, oldVersion, newVersion);
		BookmarkTable.upgradeSchema(db, oldVersion, newVersion);
		DownloadChunkTable.upgradeSchema(db, oldVersion, newVersion);
		PlaylistTable.upgradeSchema(db, oldVersion, newVersion);
		AdblockSubscriptionsTable.upgradeSchema(db, oldVersion, newVersion);
        AdblockWhitelistTable.upgradeSchema(db, oldVersion, newVersion);
	}

	private void openWritableDatabase() {
		if (database == null) {
			database = super.getWritableDatabase();
		}
	}
}
