/*
 * Keeps the ad-block whitelist of hostnames in memory and mirrors changes into the
 * adblock_whitelist table. The constructor loads all stored hostnames. add and remove change the
 * in-memory set at once, rebuild the normalized set from every hostname, and enqueue the matching
 * insert or delete on DbWriteQueue, so readers see a change before its row is written.
 */
package valnonix.apps.vd.database.table;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import valnonix.apps.libcommon.uri.DomainUtil;
import valnonix.apps.vd.database.DatabaseHelper;
import valnonix.apps.vd.db.queue.DbWriteQueue;
import valnonix.apps.vd.db.queue.HostnameMapper;
import valnonix.apps.vd.db.queue.ops.DeleteOperation;
import valnonix.apps.vd.db.queue.ops.InsertOperation;

public class AdblockWhitelistTable {
    private DbWriteQueue writer;

    private Set<String> hostnames = new HashSet<String>();
    /**
     * Derived from hostnames by stripping subdomains; hostnames that strip to the same value share
     * one entry, and the set is rebuilt in full after every change.
     */
    private Set<String> normalizedHostnames = new HashSet<String>();


    private AdblockWhitelistTable() {
        writer = DbWriteQueue.getInstance();
        loadHostnames();
    }

    public static AdblockWhitelistTable create() {
        return new AdblockWhitelistTable();
    }

    /**
     * A hostname already in the set is ignored, so no second insert is queued for it.
     */
    public synchronized void add(String hostname) {
        if (!hostnames.contains(hostname)) {
            hostnames.add(hostname);
            normalizeHostnames();
            writer.enqueue(new InsertOperation(TABLE_NAME, HostnameMapper.toContentValues(hostname)));
        }
    }

    /**
     * Returns a new list, so callers cannot change the internal set; the order follows the HashSet
     * and is not fixed.
     */
    public synchronized List<String> getAll() {
        return new ArrayList<String>(hostnames);
    }

    public synchronized List<String> getNormalizedHostnames() {
        return new ArrayList<String>(normalizedHostnames);
    }

    public synchronized void remove(String hostname) {
        if (hostnames.remove(hostname)) {
            normalizeHostnames();
            DeleteOperation deleteOp = new DeleteOperation(TABLE_NAME, "hostname", hostname);
            writer.enqueue(deleteOp);
        }
    }

    private void loadHostnames() {
        hostnames.addAll(queryHostnames());
        normalizeHostnames();
    }

    private void normalizeHostnames() {
        normalizedHostnames.clear();
        for (String host : hostnames) {
            normalizedHostnames.add(DomainUtil.stripSubdomains(host));
        }
    }

    private List<String> queryHostnames() {
        return HostnameMapper.fromCursor(
                DatabaseHelper.getInstance().getReadableDatabase()
                    .query(TABLE_NAME, null, null, null, null, null, null));
    }

    private static void createTable(SQLiteDatabase db) {
        String createStatement =
                "CREATE TABLE " + TABLE_NAME + " ("
                + "hostname TEXT PRIMARY KEY"
                + ");";
        db.execSQL(createStatement);
    }

    private static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public static void createSchema(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * Any database older than version 3 gets an empty, newly created table, so its stored
     * hostnames are dropped.
     */
    public static void upgradeSchema(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (3 > oldVersion) {
            dropTable(db);
            createTable(db);
        }
    }
    
	private static final String TABLE_NAME = "adblock_whitelist";
}
