/*
 * Converts history entries to and from database rows holding a name, URL and order number; no id
 * column is written or read. fromCursor reads every row into a new entry and closes the cursor.
 */
package valnonix.apps.vd.db.queue;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.history.HistoryEntry;

public class HistoryMapper {
    public static ContentValues toContentValues(HistoryEntry entry) {
        ContentValues values = new ContentValues();
        values.put("name", entry.getName());
        values.put("url", entry.getUrl());
        values.put("orderNumber", entry.getOrderNumber());

        return values;
    }

    public static List<HistoryEntry> fromCursor(Cursor cursor) {
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>(cursor.getCount());

        // The query must select name, url and orderNumber in exactly this order.
        int nameIndex = 0;
        int urlIndex = 1;
        int orderNumIndex = 2;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            entries.add(new HistoryEntry(cursor.getString(nameIndex),
                                        cursor.getString(urlIndex),
                                        cursor.getInt(orderNumIndex)));
            cursor.moveToNext();
        }
        cursor.close();

        return entries;
    }
}
