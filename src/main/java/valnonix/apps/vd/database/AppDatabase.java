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

	public void setHistorySize(int size) {
		getHistory().setLimit(size);
	}

	public static synchronized BookmarkTable getBookmarks() {
		AppDatabase repository = getInstance();
		if (repository.bookmarks == null) {
			repository.bookmarks = BookmarkTable.create();
		}
		return repository.bookmarks;
	}

	public static synchronized HistoryTable getHistory() {
		AppDatabase repository = getInstance();
		if (repository.history == null) {
			repository.history = new HistoryTable(AppSettings.getHistorySize());
		}
		return repository.history;
	}

	public static synchronized AdblockSubscriptionsTable getFilterStore() {
		AppDatabase repository = getInstance();
		if (repository.subscriptions == null) {
			repository.subscriptions = AdblockSubscriptionsTable.create();
		}
		return repository.subscriptions;
	}

	public static synchronized AdblockWhitelistTable getWhiteListStore() {
		AppDatabase repository = getInstance();
		if (repository.whiteList == null) {
			repository.whiteList = AdblockWhitelistTable.create();
		}
		return repository.whiteList;
	}

	public static synchronized DownloadTable downloads() {
		AppDatabase repository = getInstance();
		if (repository.downloads == null) {
			repository.downloads = new DownloadTable();
		}
		return repository.downloads;
	}

	/**
	 * The segment progress of the stream downloads that are under way.
	 */
	public static synchronized SegmentProgressTable getSegmentProgress() {
		AppDatabase repository = getInstance();
		if (repository.segmentProgress == null) {
			repository.segmentProgress = new SegmentProgressTable();
		}
		return repository.segmentProgress;
	}

	public static synchronized DownloadChunkTable chunks() {
		AppDatabase repository = getInstance();
		if (repository.chunks == null) {
			repository.chunks = new DownloadChunkTable();
		}
		return repository.chunks;
	}

	public static synchronized PlaylistTable playlists() {
		AppDatabase repository = getInstance();
		if (repository.playlists == null) {
			repository.playlists = new PlaylistTable();
		}
		return repository.playlists;
	}
}
