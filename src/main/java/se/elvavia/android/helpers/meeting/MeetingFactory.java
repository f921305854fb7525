/*
 * Turns the current row of an Android calendar cursor, from either the Events or the Instances
 * table, into a Meeting and loads its attendees when a Context is given. The public methods wrap
 * private builders and turn any exception raised while reading into a NativeNotFoundException that
 * carries only the message. Each builder finds columns by name, so the caller's projection must
 * contain every column read here. The caller must also position the cursor on a row first. The
 * builder only reads that row and never moves the cursor.
 */
package se.elvavia.android.helpers.meeting;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.List;

import se.elvavia.android.exceptions.NativeNotFoundException;
import se.elvavia.android.helpers.MeetingHelper;
import se.elvavia.android.models.Attendee;
import se.elvavia.android.models.Meeting;

public class MeetingFactory {

    public static Meeting fromEventsCursor(Context context, Cursor cr) throws NativeNotFoundException {

        try {
            // Any exception from reading columns, parsing the id or loading attendees ends up
            // here, including a cursor that is not on a valid row.
            return fromEventsCursorNoEx(context, cr);
        } catch (Exception ex) {
            // Only the message is kept, so the original exception type and cause are lost to the
            // caller.
            throw new NativeNotFoundException( ex.getMessage() );
        }
    }

    public static Meeting fromInstancesCursor(Context context, Cursor cr) throws NativeNotFoundException {

        try {
            return fromInstancesCursorNoEx(context, cr);
        } catch (Exception ex) {
            throw new NativeNotFoundException( ex.getMessage() );
        }
    }

    private static Meeting fromInstancesCursorNoEx(Context context, Cursor cr) {

        // select fields
        int colIdxId            = cr.getColumnIndex(CalendarContract.Instances._ID);
        // getColumnIndex gives -1 for a column missing from the projection, so every name read
        // below must be in MEETING_INSTANCES_PROJECTION.
        int colIdxCalId         = cr.getColumnIndex(CalendarContract.Instances.CALENDAR_ID);
        int colIdxEventId       = cr.getColumnIndex(CalendarContract.Instances.EVENT_ID);
        int colIdxTitle         = cr.getColumnIndex(CalendarContract.Instances.TITLE);
        int colIdxLocation      = cr.getColumnIndex(CalendarContract.Instances.EVENT_LOCATION);
        int colIdxDescription   = cr.getColumnIndex(CalendarContract.Instances.DESCRIPTION);
        int colIdxDTStart       = cr.getColumnIndex(CalendarContract.Instances.BEGIN);
        int colIdxDTEnd         = cr.getColumnIndex(CalendarContract.Instances.END);
        int colIdxAllDay        = cr.getColumnIndex(CalendarContract.Instances.ALL_DAY);
        int colIdxLastDate      = cr.getColumnIndex(CalendarContract.Instances.LAST_DATE);
        int colIdxColour        = cr.getColumnIndex(CalendarContract.Instances.DISPLAY_COLOR);
        int colIdxDuration      = cr.getColumnIndex(CalendarContract.Instances.DURATION);
        int colIdxIsOrganizer   = cr.getColumnIndex(CalendarContract.Instances.IS_ORGANIZER);

        cr.getColumnIndex(CalendarContract.Instances.UID_2445);

        // get values
        String uniqueid         = cr.getString (colIdxId);
        // The calendar id is read as an int and stored as its decimal string, for example 3
        // becomes "3".
        int calendarId          = cr.getInt    (colIdxCalId);
        // For an instance row, _ID identifies the single occurrence, while EVENT_ID points at the
        // parent Events row shared by all its occurrences.
        String eventId          = cr.getString (colIdxEventId);
        String title            = cr.getString (colIdxTitle);
        String location         = cr.getString (colIdxLocation);
        String description      = cr.getString (colIdxDescription);
        // BEGIN and END are the epoch-millisecond bounds of this one occurrence, as expanded by
        // the provider.
        Long dtstart            = cr.getLong   (colIdxDTStart);
        Long dtend              = cr.getLong   (colIdxDTEnd);
        int allDay              = cr.getInt    (colIdxAllDay);
        Long lastDate           = cr.getLong   (colIdxLastDate);
        int colur               = cr.getInt    (colIdxColour);
        String duration         = cr.getString (colIdxDuration);
        String isOrganizer      = cr.getString (colIdxIsOrganizer);

        // now create a new Meeting object and return it.
        Meeting meeting = new Meeting();

        meeting.setCalendarId(Integer.toString(calendarId));
        meeting.setEventId(eventId);
        meeting.setUniqueId(uniqueid);
        meeting.setTitle(title);
        meeting.setLocation(location);
        meeting.setDescription(description);
        meeting.setStart(dtstart);
        meeting.setIsOrganizer(isOrganizer);
        // A row counts as recurring exactly when DURATION is non-null, with no look at RRULE or
        // RDATE.
        meeting.setRecurring(!(null == duration));

        // Non-recurring rows get an end time, while recurring ones keep the DURATION string
        // instead and never have setEnd called.
        if (!meeting.isRecurring()) {
            meeting.setEnd(dtend);
        } else {
            meeting.setDuration(duration);
        }

        // The provider stores all-day as an integer, and any non-zero value counts as true.
        meeting.setAllDay(allDay != 0);
        meeting.setPersistentLastModificationTimestamp(lastDate);
        // Adding 0xFF000000 sets the alpha byte on a colour stored as bare RGB, for example
        // 0x3366CC becomes 0xFF3366CC, which is fully opaque.
        meeting.setColumnColur(0xFF000000 + colur);

        // Add Attendees
        addAttendees( context,  meeting, eventId );

        return meeting;
    }



    private static Meeting fromEventsCursorNoEx(Context context, Cursor cr) {

        // select fields
        int colIdxId            = cr.getColumnIndex(CalendarContract.Events._ID);
        // SYNC_DATA1 is a column the sync adapter owns, and here it serves as the stable id when
        // present.
        int colIdxSyncData1     = cr.getColumnIndex(CalendarContract.Events.SYNC_DATA1);
        int colIdxTitle         = cr.getColumnIndex(CalendarContract.Events.TITLE);
        int colIdxLocation      = cr.getColumnIndex(CalendarContract.Events.EVENT_LOCATION);
        int colIdxDescription   = cr.getColumnIndex(CalendarContract.Events.DESCRIPTION);
        int colIdxDTStart       = cr.getColumnIndex(CalendarContract.Events.DTSTART);
        int colIdxDTEnd         = cr.getColumnIndex(CalendarContract.Events.DTEND);
        int colIdxAllDay        = cr.getColumnIndex(CalendarContract.Events.ALL_DAY);
        int colIdxLastDate      = cr.getColumnIndex(CalendarContract.Events.LAST_DATE);
        // DELETED is read but not copied into the Meeting.
        int colIdxDeleted       = cr.getColumnIndex(CalendarContract.Events.DELETED);
        int colIdxColour        = cr.getColumnIndex(CalendarContract.Events.DISPLAY_COLOR);

        // get values
        String id               = cr.getString (colIdxId);
        String syncData1        = cr.getString (colIdxSyncData1);
        String persistantId     = null;

        // The persistent id prefers SYNC_DATA1 and falls back to the local _ID when that is null
        // or empty, for example _id "42" with an empty sync_data1 gives "42".
        if (syncData1 == null || syncData1.isEmpty()) {
            persistantId = id;
        } else {
            persistantId = syncData1;
        }

        String title            = cr.getString (colIdxTitle);
        String location         = cr.getString (colIdxLocation);
        String description      = cr.getString (colIdxDescription);
        Long dtstart            = cr.getLong   (colIdxDTStart);
        Long dtend              = cr.getLong   (colIdxDTEnd);
        int allDay              = cr.getInt    (colIdxAllDay);
        Long lastDate           = cr.getLong   (colIdxLastDate);
        int deleted             = cr.getInt    (colIdxDeleted);
        int colur               = cr.getInt    (colIdxColour);

        // now create a new Meeting object and return it.
        Meeting meeting = new Meeting();

        meeting.setPersistentId(persistantId);
        // For events, the unique id and the persistent id are the same value.
        meeting.setUniqueId(persistantId);
        meeting.setTitle(title);
        meeting.setLocation(location);
        meeting.setDescription(description);
        meeting.setStart(dtstart);
        meeting.setEnd(dtend);
        meeting.setAllDay(allDay != 0);
        meeting.setPersistentLastModificationTimestamp(lastDate);
        meeting.setColumnColur(0xFF000000 + colur);


        // Add Attendees
        addAttendees( context,  meeting, id );


        return meeting;
    }

    /**
     * Attendees are looked up by the local numeric row id, never by the sync id.
     */
    private static void addAttendees( Context context, Meeting meeting, String id ) {
        // A null Context skips the lookup, so the Meeting keeps whatever attendee list it started
        // with.
        if (null != context ) {
            // Long.valueOf throws on a null or non-numeric id, and under the public methods that
            // surfaces as NativeNotFoundException.
            List<Attendee> attendees = MeetingHelper.getAttendeesForMeeting(context, Long.valueOf(id));
            meeting.setAttendees(attendees);
        }
    }

}
