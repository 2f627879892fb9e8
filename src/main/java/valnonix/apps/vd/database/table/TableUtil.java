/*
 * Checks whether a table exists by looking up its name among the rows of type "table" in
 * sqlite_master.
 */
package valnonix.apps.vd.database.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TableUtil {
    public static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor cursor = db.query("sqlite_master", new String[]{"name"}, "type=? AND name=?",
                new String[]{"table", table}, null, null, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }
}
