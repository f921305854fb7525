/*
 * Adds events to the Android calendar Events table through a ContentResolver and returns the id of
 * the new row. The field-based overloads pack their arguments into ContentValues and delegate to
 * the ContentValues overload. The UTC variant fixes the timezone to "UTC".
 */
package se.elvavia.android.helpers.meeting;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;

public class MeetingInserter {

    ContentResolver contentResolver;
    Uri uri;
    Context context;


    public MeetingInserter(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        uri = CalendarContract.Events.CONTENT_URI;
    }

    /**
     * Start and end are epoch milliseconds. The provider expects a calendar id, a start, a
     * timezone and, for a one-off event, an end, all of which this overload supplies.
     */
    public long insertMeeting(String calId, String title, String description, String location, Long start, Long end, String timezone) {
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.DTSTART, start);
        values.put(CalendarContract.Events.DTEND, end);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, timezone);

        return insertMeeting(values);
    }

    /**
     * Inserts an event from its CalendarContract.Events values and returns the new row id.
     */
    public long insertMeeting(ContentValues values) {
        // insert data and retrieve inserted event Uri.
        Uri uri = contentResolver.insert(this.uri, values);
        // parseId reads the trailing number of the returned Uri, so ".../events/57" gives 57.
        return ContentUris.parseId(uri);
    }

    public long insertMeetingUTC(String calId, String title, String description, String location, Long start, Long end) {
        // Passes the literal zone id "UTC" as EVENT_TIMEZONE.
        return insertMeeting(calId, title, description, location, start, end, "UTC");
    }
}
