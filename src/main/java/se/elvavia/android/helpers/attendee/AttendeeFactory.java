/*
 * Builds an Attendee model from the current row of a cursor over CalendarContract.Attendees,
 * copying the row id, name, email and the relationship, status and type codes.
 */
package se.elvavia.android.helpers.attendee;

import android.database.Cursor;
import android.provider.CalendarContract;

import se.elvavia.android.models.Attendee;

public class AttendeeFactory {

    /**
     * The cursor must already sit on a row; it is neither moved nor closed here, so the caller
     * keeps ownership. Columns are found by name, so the query's projection must include all six
     * or getColumnIndex yields -1.
     */
    public static Attendee fromCursor(Cursor cursor) {
        Attendee result;

        int _idColumn = cursor.getColumnIndex(CalendarContract.Attendees._ID);
        int _attendeeName = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME);
        int _attendeeEmail = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL);
        int _attendeeType = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_TYPE);
        int _attendeeRelationship = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
        int _attendeeStatus = cursor.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS);

        // The numeric _ID is turned into a decimal string, e.g. 42 becomes "42", because the model
        // keeps its id as a String.
        String id = Long.toString(cursor.getLong(_idColumn));
        String attendeeEmail = cursor.getString(_attendeeEmail);
        String attendeeName = cursor.getString(_attendeeName);
        int attendeeRelationship = cursor.getInt(_attendeeRelationship);
        int attendeeStatus = cursor.getInt(_attendeeStatus);
        int attendeeType = cursor.getInt(_attendeeType);

        result = new Attendee();
        result.setId(id);
        result.setEmail(attendeeEmail);
        result.setName(attendeeName);
        result.setRelationship(attendeeRelationship);
        result.setStatus(attendeeStatus);
        result.setType(attendeeType);

        return result;
    }
}
