/*
 * Converts between a host name and the single hostname column: one ContentValues for a write, and
 * a list of strings from a cursor.
 */
package valnonix.apps.vd.db.queue;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class HostnameMapper {
    public static ContentValues toContentValues(String hostname) {
        ContentValues values = new ContentValues();
        values.put("hostname", hostname);

        return values;
    }

    public static List<String> fromCursor(Cursor cursor) {
        List<String> hostnames = new ArrayList<String>(cursor.getCount());

        // The hostname is the first column; the cursor is closed here.
        cursor.moveToFirst();
        // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the list stays
        // empty.
        while (!cursor.isAfterLast()) {
            hostnames.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();

        return hostnames;
    }
}
