/*
 * A process-wide holder that makes each table object once, on first use, and then hands back the
 * same one. Every static getter takes the class lock, fetches the single instance and creates its
 * table only while the field is still null. Callers may reach the tables either through these
 * static getters or through the instance methods, which delegate to the history getter.
 */
package valnonix.apps.vd.database;

import valnonix.apps.vd.config.AppSettings;
import valnonix.apps.vd.database.table.AdblockSubscriptionsTable;
import valnonix.apps.vd.database.table.AdblockWhitelistTable;
import valnonix.apps.vd.database.table.BookmarkTable;
import valnonix.apps.vd.database.table.DownloadChunkTable;
import valnonix.apps.vd.database.table.DownloadTable;
import valnonix.apps.vd.database.table.HistoryTable;
import valnonix.apps.vd.database.table.PlaylistTable;
import valnonix.apps.vd.database.table.SegmentProgressTable;

/**
 * The app's store: one instance of each table, made on first use. It holds the bookmarks, the
 * history and the downloads as well as the ad-block lists.
 */
public class AppDatabase {
	/**
	 * Null until the first getInstance call; after that it stays the same object for the life of
	 * the process.
	 */
	private static AppDatabase instance;

	private BookmarkTable bookmarks;
	private HistoryTable history;
	private AdblockSubscriptionsTable subscriptions;
	private AdblockWhitelistTable whiteList;
	private DownloadTable downloads;
	private SegmentProgressTable segmentProgress;
	private DownloadChunkTable chunks;
	private PlaylistTable playlists;

	private AppDatabase() {
	}

	/**
	 * The check and the creation share the class lock, so two threads arriving together cannot
	 * each make an instance.
	 */
	public static synchronized AppDatabase getInstance() {
		if (instance == null) {
			instance = new AppDatabase();
		}
		return instance;
	}

	/**
	 * Clears the browsing history.
	 */
	public void clear() {
		getHistory().clear();
	}

	/**
	 * HistoryTable.setLimit trims the pages over the new limit at once, so lowering the size here
	 * deletes the oldest pages.
	 */
	public void setHistorySize(int size) {
		getHistory().setLimit(size);
	}

	/**
	 * The getters hold the same class lock as getInstance, and Java locks are re-entrant. So the
	 * nested call does not block, and the null check and the assignment cannot interleave between
	 * threads.
	 */
	public static synchronized BookmarkTable getBookmarks() {
		AppDatabase database = getInstance();
		if (database.bookmarks == null) {
			database.bookmarks = BookmarkTable.create();
		}
		return database.bookmarks;
	}

	public static synchronized HistoryTable getHistory() {
		AppDatabase database = getInstance();
		if (database.history == null) {
			// The size setting is read only when the table is first made; later changes reach it
			// through setHistorySize.
			database.history = new HistoryTable(AppSettings.getHistorySize());
		}
		return database.history;
	}

	public static synchronized AdblockSubscriptionsTable getFilterStore() {
		AppDatabase database = getInstance();
		if (database.subscriptions == null) {
			database.subscriptions = AdblockSubscriptionsTable.create();
		}
		return database.subscriptions;
	}

	public static synchronized AdblockWhitelistTable getWhiteListStore() {
		AppDatabase database = getInstance();
		if (database.whiteList == null) {
			database.whiteList = AdblockWhitelistTable.create();
		}
		return database.whiteList;
	}

	public static synchronized DownloadTable downloads() {
		AppDatabase database = getInstance();
		if (database.downloads == null) {
			// The DownloadTable constructor reads every stored download from the database. The
			// first call therefore does that read while holding the class lock.
			database.downloads = new DownloadTable();
		}
		return database.downloads;
	}

	/**
	 * The segment progress of the stream downloads that are under way.
	 */
	public static synchronized SegmentProgressTable getSegmentProgress() {
		AppDatabase database = getInstance();
		if (database.segmentProgress == null) {
			// Like the downloads, this constructor loads all of its rows into memory on creation.
			database.segmentProgress = new SegmentProgressTable();
		}
		return database.segmentProgress;
	}

	public static synchronized DownloadChunkTable chunks() {
		AppDatabase database = getInstance();
		if (database.chunks == null) {
			database.chunks = new DownloadChunkTable();
		}
		return database.chunks;
	}

	public static synchronized PlaylistTable playlists() {
		AppDatabase database = getInstance();
		if (database.playlists == null) {
			database.playlists = new PlaylistTable();
		}
		return database.playlists;
	}
}
