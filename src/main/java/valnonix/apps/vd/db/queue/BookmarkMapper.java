/*
 * Converts bookmarks to and from database rows: one method builds column values for a write, and
 * the other reads every row of a query cursor into new bookmarks and then closes the cursor.
 */
package valnonix.apps.vd.db.queue;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.history.Bookmark;

public class BookmarkMapper {
    public static ContentValues toContentValues(Bookmark item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("name", item.getTitle());
        values.put("url", item.getUrl());
        // The icon column holds the bookmark's key.
        values.put("icon", item.getKey());

        return values;
    }

    public static List<Bookmark> fromCursor(Cursor cursor) {
        List<Bookmark> items = new ArrayList<Bookmark>(cursor.getCount());

        // These positions are fixed, so the query must select id, name, url and icon in that
        // order.
        int idIndex = 0;
        int nameIndex = 1;
        int urlIndex = 2;
        int iconIndex = 3;

        // On an empty cursor this leaves the position past the end, so the loop is skipped and an
        // empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(new Bookmark(cursor.getLong(idIndex),
                                        cursor.getString(nameIndex),
                                        cursor.getString(urlIndex),
                                        cursor.getString(iconIndex)));
            cursor.moveToNext();
        }
        cursor.close();

        return items;
    }
}
