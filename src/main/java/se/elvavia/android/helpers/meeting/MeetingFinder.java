/*
 * Reads meetings from the Android calendar provider through a ContentResolver and builds each one
 * with MeetingFactory. Events queries return one row per stored event with deleted = 0. Instances
 * queries return one row per occurrence and need a begin-end window encoded in the URI. Lookups
 * that take no window use instancesUri, which is fixed when the finder is constructed. The list
 * methods walk every row of the cursor. The single-row lookups read only the first match, and if
 * nothing matches the factory's read fails and comes back as NativeNotFoundException. The
 * per-calendar instance query also runs one extra Events query for each row to fetch the event's
 * SYNC_DATA1.
 */
package se.elvavia.android.helpers.meeting;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.elvavia.android.exceptions.NativeNotFoundException;
import se.elvavia.android.models.Meeting;

public class MeetingFinder {
    /**
     * Log tag taken from the class's simple name.
     */
    private static final String TAG = MeetingFinder.class.getSimpleName();
    /**
     * The resolver is taken from the constructor's Context and shared by every query.
     */
    ContentResolver contentResolver;
    Uri eventsUri;
    /**
     * Built once in the constructor, so its upper bound is ten years from construction and stays
     * there while the finder lives.
     */
    Uri instancesUri;
    Context context;

    /**
     * Every column here except CALENDAR_ID is read by name in MeetingFactory.fromEventsCursor, and
     * removing any of those leaves its index at -1.
     */
    public static final String[] MEETING_EVENTS_PROJECTION = new String[] {
            CalendarContract.Events._ID,
            CalendarContract.Events.CALENDAR_ID,
            CalendarContract.Events.SYNC_DATA1,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
            CalendarContract.Events.LAST_DATE,
            CalendarContract.Events.DELETED,
            CalendarContract.Events.DISPLAY_COLOR
    };

    /**
     * The Context is kept because the factory uses it to load attendees for each Meeting.
     */
    public MeetingFinder(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        eventsUri = CalendarContract.Events.CONTENT_URI;
        // The provider serves instances only inside a begin-end window: the lookups that name none
        // take all from the epoch to ten years ahead.
        instancesUri = buildInstancesContentUri(0, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3653));
    }

    /**
     * Returns every non-deleted event across all calendars, and an empty cursor gives an empty
     * list.
     */
    public List<Meeting> getAllEventsMeetings() throws NativeNotFoundException {
        List<Meeting> meetings = new ArrayList<Meeting>();

        // The provider marks removed events with deleted = 1 until they are synced away, and this
        // filter keeps those rows out.
        String where = "(deleted = ?)";
        String whereArgs[] = {"0"};



        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);

        // retrieve results
        if (cursor.moveToFirst()) {
            // The loop is skipped when moveToFirst finds no rows, and otherwise it builds one
            // Meeting per row, advancing after each.
            do {
                Meeting meeting = MeetingFactory.fromEventsCursor(context, cursor);
                meetings.add(meeting);
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after the loop, so an exception from the factory leaves this
        // line unreached.
        cursor.close();

        return meetings;
    }

    /**
     * calId must be non-null because Long.toString unboxes it.
     */
    public List<Meeting> getAllEventsMeetingsBetweenForCalendar(long startMillis, long endMillis, Long calId) throws NativeNotFoundException {
        List<Meeting> meetings = new ArrayList<Meeting>();

        // Both bounds are strict, so only events lying wholly inside the window are returned. With
        // start 1000 and end 5000, an event from 1500 to 4999 is kept, but one from 1000 to 2000
        // is dropped.
        String where = "(deleted = ? AND dtstart > ? AND dtend < ?AND calendar_id = ?)";
        String whereArgs[] = {"0", Long.toString(startMillis), Long.toString(endMillis),
                                Long.toString(calId)
        };

        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);

        // retrieve results
        if (cursor.moveToFirst()) {
            do {
                Meeting meeting = MeetingFactory.fromEventsCursor(context, cursor);
                meetings.add(meeting);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return meetings;
    }

    /**
     * Same strict window as the per-calendar variant, but across all calendars.
     */
    public List<Meeting> getAllEventsMeetingsBetween(long startMillis, long endMillis) throws NativeNotFoundException {
        List<Meeting> meetings = new ArrayList<Meeting>();

        String where = "(deleted = ? AND dtstart > ? AND dtend < ?)";
        String whereArgs[] = {"0", Long.toString(startMillis), Long.toString(endMillis)};

        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);

        // retrieve results
        if (cursor.moveToFirst()) {
            do {
                Meeting meeting = MeetingFactory.fromEventsCursor(context, cursor);
                meetings.add(meeting);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return meetings;
    }

    public Meeting getEventMeetingById(String id) throws NativeNotFoundException {
        // Matching either column lets a caller pass a local row id or a sync id. If both match
        // different rows, the first row in provider order wins.
        String where = "(_id = ? OR sync_data1 = ? )";
        String whereArgs[] = {id, id};

        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        Meeting fromCursor;
        try {
            fromCursor = MeetingFactory.fromEventsCursor(context, cursor);
        } finally {
            cursor.close();
        }

        return fromCursor;
    }

    public Meeting getEventMeetingBySyncData1(String syncData1) throws NativeNotFoundException {
        String where = "(sync_data1 = ?)";
        String whereArgs[] = {syncData1};

        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        // Only the first row is used when several events share the same SYNC_DATA1.
        Meeting fromCursor = MeetingFactory.fromEventsCursor(context, cursor);
        cursor.close();

        return fromCursor;
    }

    /**
     * Returns the whole Meeting found by SYNC_DATA1, the same lookup as
     * getEventMeetingBySyncData1, so the caller reads the all-day flag from the result.
     */
    public Meeting isAllDayEventMeeting(String syncData1) throws NativeNotFoundException {
        String where = "(sync_data1 = ?)";
        String whereArgs[] = {syncData1};

        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        Meeting fromCursor = MeetingFactory.fromEventsCursor(context, cursor);
        cursor.close();

        return fromCursor;
    }

    /**
     * Resolves either kind of id to the local row _ID as a string, or returns null when no row
     * matches. For example, passing a sync id that matches row 42 gives "42".
     */
    public String getEventMeetingIdByAnyId(String id) {
        String where = "(_id = ? OR sync_data1 = ? )";
        Log.d(TAG, where);
        String whereArgs[] = {id, id};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< whereArgs.length; i++) {
            // The arguments are joined with no separator, so id "42" is logged as "4242".
            sb.append(whereArgs[i]);
        }
        Log.d(TAG, sb.toString());

        Cursor cursor = contentResolver.query(eventsUri, MEETING_EVENTS_PROJECTION, where, whereArgs, null);

        // retrieve results
        String meetingId = null;
        if (cursor.moveToFirst()) {
            // Reading the id as a long and printing it back gives its plain decimal form.
            meetingId = Long.toString(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events._ID)));
            cursor.close();
        } else {
            cursor.close();
        }

        return meetingId;
    }


    //===========================================================================
    // Instances methods

    /*
     * Columns read from the Instances table. MeetingFactory.fromInstancesCursor finds columns by
     * name, so every column it reads (IS_ORGANIZER too) must stay in this projection.
     */
    public static final String[] MEETING_INSTANCES_PROJECTION = new String[] {
        CalendarContract.Instances._ID,
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances.CALENDAR_ID,
        CalendarContract.Instances.TITLE,
        CalendarContract.Instances.DESCRIPTION,
        CalendarContract.Instances.EVENT_LOCATION,
        CalendarContract.Instances.BEGIN,
        CalendarContract.Instances.END,
        CalendarContract.Instances.ALL_DAY,
        CalendarContract.Instances.LAST_DATE,
        CalendarContract.Instances.DISPLAY_COLOR,
        CalendarContract.Instances.RDATE,
        CalendarContract.Instances.RRULE,
        CalendarContract.Instances.DURATION,
        CalendarContract.Instances.ORIGINAL_ID,
        CalendarContract.Instances.IS_ORGANIZER
    };

    /**
     * Builds the Instances URI as CONTENT_URI/<begin>/<end>, both in epoch milliseconds. The
     * provider expands recurring events only inside this window.
     */
    private Uri buildInstancesContentUri(long startMillis, long endMillis) {
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, startMillis);
        ContentUris.appendId(builder, endMillis);

        return builder.build();
    }


    /**
     * Takes no filter, so a recurring event yields one Meeting per occurrence inside the default
     * window.
     */
    public List<Meeting> getAllInstancesMeetings() throws NativeNotFoundException {
        List<Meeting> meetings = new ArrayList<Meeting>();

        String whereInst = null;
        String whereArgsInst[] = null;


        Cursor cursor = contentResolver.query(instancesUri, MEETING_INSTANCES_PROJECTION, whereInst, whereArgsInst, null);

        // retrieve results
        if (cursor.moveToFirst()) {
            do {
                Meeting meeting = MeetingFactory.fromInstancesCursor(context, cursor);
                meetings.add(meeting);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return meetings;
    }


    /**
     * Expanded over the caller's window and limited to the given calendars, and unlike the other
     * instance queries it also sets each Meeting's persistent id.
     */
    public List<Meeting> getAllInstancesMeetingsBetweenForCalendar(long startMillis, long endMillis, Long[] calendarIds) throws NativeNotFoundException {
        List<Meeting> meetings = new ArrayList<Meeting>();

        // The ids are written into the SQL text rather than passed as arguments, for example {3,
        // 7} gives "(calendar_id IN (3,7))".
        String whereInst = "(calendar_id IN (" + TextUtils.join(",", calendarIds) + "))";

        Log.d(TAG, whereInst);

        String whereArgsInst[] = null;

        Cursor cursor = contentResolver.query(  buildInstancesContentUri(startMillis, endMillis),
                MEETING_INSTANCES_PROJECTION,
                whereInst,
                whereArgsInst, null);
        // getCount is only used for logging here.
        Log.d(TAG, "found: " + cursor.getCount() + " meetings");

        // retrieve results
        if (cursor.moveToFirst()) {
            do {
                Meeting meeting = MeetingFactory.fromInstancesCursor(context, cursor);
                // The instance projection has no SYNC_DATA1, so the persistent id comes from the
                // parent event through one extra query per row.
                meeting.setPersistentId( getPersistantIdForMeeting( meeting.getEventId() ) );
                meetings.add(meeting);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return meetings;
    }

    /**
     * Returns the SYNC_DATA1 of the Events row whose _id equals eventId, or null when no row
     * matches or the column is empty.
     */
    private String getPersistantIdForMeeting( String eventId ) {
        String ret = null;

        final String []PROJECTION = new String[] {
            CalendarContract.Events.SYNC_DATA1
        };

        String where = "_id = ?";
        String whereArgs[] = {eventId};

        Cursor cursor = contentResolver.query(CalendarContract.Events.CONTENT_URI, PROJECTION, where, whereArgs, null);
        if (cursor.moveToFirst()) {
            ret = cursor.getString(cursor.getColumnIndex(CalendarContract.Events.SYNC_DATA1));
        }
        cursor.close();

        return ret;
    }

    /**
     * Same query as the per-calendar variant without a calendar filter, and the Meetings keep no
     * persistent id.
     */
    public List<Meeting> getAllInstancesMeetingsBetween(long startMillis, long endMillis) throws NativeNotFoundException {
        List<Meeting> meetings = new ArrayList<Meeting>();

        String whereInst = null;
        String whereArgsInst[] = null;

        Cursor cursor = contentResolver.query(  buildInstancesContentUri(startMillis, endMillis),
                                                MEETING_INSTANCES_PROJECTION,
                                                whereInst,
                                                whereArgsInst, null);

        // retrieve results
        if (cursor.moveToFirst()) {
            do {
                Meeting meeting = MeetingFactory.fromInstancesCursor(context, cursor);

                meetings.add(meeting);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return meetings;
    }

    /**
     * Searches only inside the default instancesUri window, and with a recurring event the first
     * matching occurrence is returned.
     */
    public Meeting getInstanceMeetingById(String id) throws NativeNotFoundException {
        String where = "(_id = ? OR sync_data1 = ? )";
        String whereArgs[] = {id, id};

        Cursor cursor = contentResolver.query(instancesUri, MEETING_INSTANCES_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        Meeting fromCursor = MeetingFactory.fromInstancesCursor(context, cursor);
        cursor.close();

        return fromCursor;
    }

    public Meeting getInstanceMeetingBySyncData1(String syncData1) throws NativeNotFoundException {
        String where = "(sync_data1 = ?)";
        String whereArgs[] = {syncData1};

        Cursor cursor = contentResolver.query(instancesUri, MEETING_INSTANCES_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        Meeting fromCursor = MeetingFactory.fromInstancesCursor(context, cursor);
        cursor.close();

        return fromCursor;
    }

    /**
     * Returns the whole Meeting, the same lookup as getInstanceMeetingBySyncData1, so the all-day
     * flag is read from the result.
     */
    public Meeting isAllDayInstanceMeeting(String syncData1) throws NativeNotFoundException {
        String where = "(sync_data1 = ?)";
        String whereArgs[] = {syncData1};

        Cursor cursor = contentResolver.query(instancesUri, MEETING_INSTANCES_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        Meeting fromCursor = MeetingFactory.fromInstancesCursor(context, cursor);
        cursor.close();

        return fromCursor;
    }

    /**
     * Unlike getEventMeetingIdByAnyId, this reads the cursor right after moveToFirst with no
     * empty-result branch and returns the first match's instance _ID.
     */
    public long getInstancesMeetingIdByAnyId(String id) {
        Log.d(TAG, "getMeetingIdById(" + id + ")");
        String where = "(_id = ? OR sync_data1 = ? )";
        Log.d(TAG, where);
        String whereArgs[] = {id, id};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i< whereArgs.length; i++) {
            sb.append(whereArgs[i]);
        }
        Log.d(TAG, sb.toString());

        Cursor cursor = contentResolver.query(instancesUri, MEETING_INSTANCES_PROJECTION, where, whereArgs, null);
        cursor.moveToFirst();
        long meetingId  = cursor.getLong(cursor.getColumnIndex(CalendarContract.Instances._ID));
        cursor.close();


        return meetingId;
    }
}
