/*
 * A queued write that deletes every row of a table whose column equals the given value. The value
 * is passed as a bound argument, not placed in the SQL.
 */
package valnonix.apps.vd.db.queue.ops;

import android.database.sqlite.SQLiteDatabase;

import valnonix.apps.vd.db.queue.DbWriteQueue.DbOperation;

public class DeleteOperation implements DbOperation {
    private String table;
    private String column;
    private String value;

    public DeleteOperation(String table, String column, String value) {
        this.table = table;
        this.column = column;
        this.value = value;
    }

    @Override
    public void apply(SQLiteDatabase db) {
        db.delete(table, column + "=?", new String[] { value });
    }
}
