package se.elvavia.android.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import se.elvavia.android.FloUtils;
import se.elvavia.android.exceptions.NoCalendarsFoundException;
import se.elvavia.android.helpers.attendee.AttendeeFactory;
import se.elvavia.android.helpers.cloudassets.AssetPath;
import se.elvavia.android.helpers.meeting.MeetingInserter;
import se.elvavia.android.models.Attendee;
import se.elvavia.android.models.Meeting;

/**
 * Meetings in the device calendar: create one (with its reminder, attendees and cloud copy) and
 * read its attendees.
 */
public class MeetingHelper {

    private static final String TAG = MeetingHelper.class.getSimpleName();

    /**
     * The attendee rows of an event, empty when it has none.
     */
    public static List<Attendee> getAttendeesForMeeting(Context context, Long eventId) {
        List<Attendee> attendees = new ArrayList<>();
        String[] projection = {Attendees._ID, Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL,
                Attendees.ATTENDEE_TYPE, Attendees.ATTENDEE_RELATIONSHIP, Attendees.ATTENDEE_STATUS};
        Cursor c = context.getContentResolver().query(Attendees.CONTENT_URI, projection,
                Attendees.EVENT_ID + " = ?", new String[]{String.valueOf(eventId)}, null);
        if (c != null) {
            while (c.moveToNext()) {
                attendees.add(AttendeeFactory.fromCursor(c));
            }
            c.close();
        }
        return attendees;
    }

    /**
     * Creates a meeting from CalendarContract.Events values: the event (through MeetingInserter),
     * its reminder ({@code Reminders.MINUTES} among the values, -1 for none), its attendees and,
     * unless it already has a cloud key, the cloud meeting ({@code meetings/{id}}). Missing calendar
     * ids and time zones get the default calendar and the device's zone id; a repeating event gets
     * a DURATION instead of DTEND, and an all-day one whole UTC days, as the provider wants them.
     * The result is the event's address, or null when there is no calendar to put it in.
     */
    public static class CreateMeetingTask extends AsyncTask<ContentValues, Void, Uri> {

        private final Context context;
        private final List<Attendee> attendees;
        private final String firebaseKey;
        /** The attachments to upload with the meeting (the attachments part uploads them). */
        final List<AssetPath> assets;

        public CreateMeetingTask(Context context, List<Attendee> attendees, String firebaseKey,
                                 List<AssetPath> assets) {
            this.context = context.getApplicationContext();
            this.attendees = attendees != null ? attendees : new ArrayList<Attendee>();
            this.firebaseKey = firebaseKey;
            this.assets = assets;
        }

        @Override
        protected Uri doInBackground(ContentValues... params) {
            ContentValues values = new ContentValues(params[0]);
            Integer minutes = values.getAsInteger(Reminders.MINUTES);
            values.remove(Reminders.MINUTES);
            try {
                if (values.getAsLong(Events.CALENDAR_ID) == null) {
                    values.put(Events.CALENDAR_ID, FloUtils.Calendars.getDefaultCalendar(context));
                }
            } catch (NoCalendarsFoundException e) {
                Log.w(TAG, "no calendar for the meeting", e);
                return null;
            }
            if (values.getAsString(Events.EVENT_TIMEZONE) == null) {
                values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }
            long start = values.getAsLong(Events.DTSTART);
            long end = values.getAsLong(Events.DTEND);
            boolean allDay = Boolean.TRUE.equals(values.getAsBoolean(Events.ALL_DAY));
            if (allDay) {
                start = utcMidnight(start);
                end = Math.max(utcMidnight(end), start) + TimeUnit.DAYS.toMillis(1);
                values.put(Events.DTSTART, start);
                values.put(Events.DTEND, end);
                values.put(Events.EVENT_TIMEZONE, "UTC");
            }
            if (TextUtils.isEmpty(values.getAsString(Events.RRULE))) {
                values.remove(Events.RRULE);
            } else {
                values.remove(Events.DTEND);
                values.put(Events.DURATION, allDay ? "P" + TimeUnit.MILLISECONDS.toDays(end - start) + "D"
                        : "PT" + TimeUnit.MILLISECONDS.toSeconds(end - start) + "S");
            }
            long eventId = new MeetingInserter(context).insertMeeting(values);

            ContentResolver resolver = context.getContentResolver();
            if (minutes != null && minutes >= 0) {
                ContentValues reminder = new ContentValues();
                reminder.put(Reminders.EVENT_ID, eventId);
                reminder.put(Reminders.MINUTES, minutes);
                reminder.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                resolver.insert(Reminders.CONTENT_URI, reminder);
            }
            Map<String, Object> participants = new HashMap<>();
            for (Attendee attendee : attendees) {
                Map<String, Object> participant = new HashMap<>();
                participant.put("email", attendee.getEmail());
                participant.put("name", attendee.getName());
                // Cloud keys may not hold '.', so the address is the key with ',' for '.'.
                participants.put(attendee.getEmail().replace('.', ','), participant);
                ContentValues row = new ContentValues();
                row.put(Attendees.EVENT_ID, eventId);
                row.put(Attendees.ATTENDEE_EMAIL, attendee.getEmail());
                row.put(Attendees.ATTENDEE_NAME, attendee.getName());
                row.put(Attendees.ATTENDEE_TYPE, attendee.getType());
                row.put(Attendees.ATTENDEE_RELATIONSHIP, attendee.getRelationship());
                row.put(Attendees.ATTENDEE_STATUS, attendee.getStatus());
                resolver.insert(Attendees.CONTENT_URI, row);
            }

            if (firebaseKey == null) {
                Meeting meeting = new Meeting();
                meeting.setPersistentId(Long.toString(eventId));
                meeting.setTitle(values.getAsString(Events.TITLE));
                meeting.setDescription(values.getAsString(Events.DESCRIPTION));
                meeting.setLocation(values.getAsString(Events.EVENT_LOCATION));
                meeting.setStart(start);
                meeting.setEnd(end);
                meeting.setParticipants(participants);
                String key = FirebaseHelper.MeetingHelper.createMeeting(context, meeting);
                if (assets != null) {
                    FirebaseHelper.AssetHelper.uploadMeetingAssets(context, key, assets);
                }
            }
            return Uri.withAppendedPath(Events.CONTENT_URI, Long.toString(eventId));
        }

        /** Midnight UTC of the local date of this time, as the provider keeps all-day events. */
        private static long utcMidnight(long time) {
            Calendar local = Calendar.getInstance();
            local.setTimeInMillis(time);
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
            return utc.getTimeInMillis();
        }
    }
}
