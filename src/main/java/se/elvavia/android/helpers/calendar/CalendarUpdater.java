/*
 * Changes the display name or color of one calendar row in the provider, matched by _ID. Each
 * public method first calls setupWhereForId, which stores the selection and its argument in
 * instance fields. It then issues an update whose ContentValues holds only the one changed column,
 * so other columns stay untouched.
 */
package se.elvavia.android.helpers.calendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarUpdater {

    Context context;
    ContentResolver contentResolver;
    Uri uri;

    /**
     * Shared between calls: a second call on the same instance replaces these before its own
     * update, so one instance should serve one caller at a time.
     */
    String where;
    String[] whereArgs;

    public CalendarUpdater(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.uri = CalendarContract.Calendars.CONTENT_URI;
    }

    /**
     * The count of changed rows is not passed back, so an id that matches nothing leaves the
     * provider unchanged without any signal.
     */
    public void updateCalendarDisplayName(String calendarId, String text) {
        this.setupWhereForId(calendarId);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, text);
        contentResolver.update(this.uri, values, where, whereArgs);
    }

    private void setupWhereForId(String calendarId) {
        this.where = "(" + CalendarContract.Calendars._ID + " = ?)";
        this.whereArgs = new String[]{calendarId};
    }

    public void updateCalendarColor(String calendarId, Integer color) {
        this.setupWhereForId(calendarId);
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        contentResolver.update(this.uri, values, where, whereArgs);
    }
}
