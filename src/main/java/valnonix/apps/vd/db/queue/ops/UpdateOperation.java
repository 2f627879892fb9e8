/*
 * Updates the rows of a table that match a where clause with the given column values, and logs
 * under the caller's tag when no row changed. Each constructor converts its ids into a string
 * argument array and passes it on to the last constructor, so a single id 42 becomes the arguments
 * {"42"} for a clause such as "id = ?".
 */
package valnonix.apps.vd.db.queue.ops;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.db.queue.DbWriteQueue.DbOperation;

public class UpdateOperation implements DbOperation {
    private String logTag;
    private String table;
    private String whereClause;
    private String[] whereArgs;
    private ContentValues values;

    public UpdateOperation(String logTag, String table, String whereClause, long id, ContentValues values) {
        this(logTag, table, whereClause, new long[] { id }, values);
    }

    public UpdateOperation(String logTag, String table, String whereClause, long[] id, ContentValues values) {
        this(logTag, table, whereClause, toStringArray(id), values);
    }

    public UpdateOperation(String logTag, String table, String whereClause, String idArg, ContentValues values) {
        this(logTag, table, whereClause, new String[] { idArg }, values);
    }

    public UpdateOperation(String logTag, String table, String whereClause, String[] idArg, ContentValues values) {
        this.logTag = logTag;
        this.table = table;
        this.whereClause = whereClause;
        this.whereArgs = idArg;
        this.values = values;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        // update returns the number of rows affected; zero means nothing matched the clause, which
        // is logged but not thrown.
        if (db.update(table, values, whereClause, whereArgs) == 0) {
            Logger.error(logTag, "Update failed for Id == " + Arrays.toString(whereArgs));
        }
    }

    /**
     * Keeps the order of the ids, so the nth long fills the nth ? placeholder.
     */
    private static String[] toStringArray(long[] value) {
        String[] params = new String[value.length];

        for (int i = 0; i < value.length; i++) {
            params[i] = Long.toString(value[i]);
        }

        return params;
    }
}
