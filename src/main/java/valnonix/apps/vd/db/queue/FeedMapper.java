/*
 * Converts filter subscriptions to and from database rows: toContentValues fills the six columns
 * for a write, and fromCursor reads every row of a query cursor into new subscriptions and then
 * closes the cursor.
 */
package valnonix.apps.vd.db.queue;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import valnonix.apps.vd.adblock.FilterSubscription;

public class FeedMapper {
    public static ContentValues toContentValues(FilterSubscription record) {
        ContentValues values = new ContentValues();
        values.put("id", record.getId());
        values.put("name", record.getName());
        values.put("attribution", record.getAttribution());
        values.put("url", record.getUrl());
        values.put("lastUpdateTime", record.getLastUpdateTime());
        // The subscription's time-to-live goes into the expireTime column, and fromCursor passes
        // that column back as the last constructor argument.
        values.put("expireTime", record.getTtl());

        return values;
    }

    public static List<FilterSubscription> fromCursor(Cursor cursor) {
        List<FilterSubscription> records = new ArrayList<FilterSubscription>(cursor.getCount());

        // These positions are fixed, so the query must select id, name, attribution, url,
        // lastUpdateTime and expireTime in that order, or the values land in the wrong fields.
        int fIdIndex = 0;
        int fNameIndex = 1;
        int fAttributionIndex = 2;
        int fUrlIndex = 3;
        int fLastUpdateTimeIndex = 4;
        int fExpireTimeIndex = 5;

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            records.add(new FilterSubscription(cursor.getLong(fIdIndex),
                                          cursor.getString(fNameIndex),
                                          cursor.getString(fAttributionIndex),
                                          cursor.getString(fUrlIndex),
                                          cursor.getLong(fLastUpdateTimeIndex),
                                          cursor.getLong(fExpireTimeIndex)));
            cursor.moveToNext();
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();

        return records;
    }
}
