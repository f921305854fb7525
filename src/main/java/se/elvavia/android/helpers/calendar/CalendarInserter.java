package se.elvavia.android.helpers.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Creates calendar rows in the calendars provider.
 */
public class CalendarInserter {

    /**
     * Access level written for calendars created through insertLocalCalendar.
     */
    public final static int CAL_ACCESS_OWNER = CalendarContract.Calendars.CAL_ACCESS_OWNER;

    Context context;
    ContentResolver contentResolver;
    Uri uri;

    public CalendarInserter(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.uri = CalendarContract.Calendars.CONTENT_URI;
    }

    /**
     * Inserts one calendar row and returns its new _ID, taken from the last path segment of the
     * Uri the insert returns. The provider lets only a sync adapter of the account write the
     * account, owner and access level, so the insert goes through the account's sync-adapter Uri.
     */
    public long insertCalendar(String accountName, String accountType, String name, String displayName, Integer color, Integer accessLevel, String ownerAccount) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, accountType);
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, displayName);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, color);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ownerAccount);

        Uri calendarUri = contentResolver.insert(this.uri.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, accountType).build(), values);

        // get the calendar ID that is the last element in the Uri
        return ContentUris.parseId(calendarUri);
    }

    /**
     * Creates an ACCOUNT_TYPE_LOCAL calendar with CAL_ACCESS_OWNER. displayName is stored as both
     * NAME and CALENDAR_DISPLAY_NAME, so getCalendarByName(displayName) finds it.
     */
    public long insertLocalCalendar(String accountName, String displayName, Integer color, String ownerAccount) {
        return insertCalendar(
                accountName,
                CalendarContract.ACCOUNT_TYPE_LOCAL,
                displayName,
                displayName,
                color,
                CAL_ACCESS_OWNER,
                ownerAccount);
    }
}
