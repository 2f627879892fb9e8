/*
 * Inserts one row of column values into a table, replacing any existing row that conflicts with it
 * on a unique or primary key.
 */
package valnonix.apps.vd.db.queue.ops;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.libcommon.logging.Logger;
import valnonix.apps.vd.db.queue.DbWriteQueue.DbOperation;

public class InsertOperation implements DbOperation {
    private static final String LOG_TAG = "InsertOperation";

    private String table;
    private ContentValues values;

    public InsertOperation(String table, ContentValues values) {
        this.table = table;
        this.values = values;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        // A result of -1 marks a failed insert; it is only logged, so a batch holding this
        // operation carries on.
        if (db.insertWithOnConflict(table,
                                    null,
                                    values,
                                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            Logger.error(LOG_TAG, "Insert failed for contentValues == { " + values + " }");
        }
    }
}
