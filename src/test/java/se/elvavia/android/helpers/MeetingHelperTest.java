/*
 * Checks the rules CreateMeetingTask applies when writing an event into an in-process calendar
 * provider. setUp installs the provider, resets Firebase, runs AsyncTask work inline and stores a
 * session with a firebase_uid. create runs the task and idles the main looper so the returned URI
 * can be read back. The first test checks that an all-day event becomes whole UTC days, and that
 * an empty rule, a -1 reminder and an attendee are stored as expected. The second checks that a
 * firebase key selects calendar 1 and the device zone, keeps the end time, and writes nothing
 * under meetings.
 */
package se.elvavia.android.helpers;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.android.providers.calendar.CalendarProvider2;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.FirebaseStandIn;
import com.firebase.client.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.models.Attendee;
import se.elvavia.android.models.Contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules CreateMeetingTask follows to put a meeting in the device calendar as the provider wants it. */
@RunWith(RobolectricTestRunner.class)
public class MeetingHelperTest {

    private Application app;
    /**
     * Milliseconds for 10:00 on a fixed day in the default time zone, set in setUp.
     */
    private long tenLocal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        CalendarProvider2.install();
        FirebaseStandIn.reset();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bundle session = new Bundle();
        session.putString("firebase_uid", "u1");
        // The session is stored before any task runs, so it is already present when a meeting is
        // created.
        FloUtils.Firebase.storeData(app, session);
        Calendar c = Calendar.getInstance();
        // clear zeroes every field, including the current seconds and milliseconds, so tenLocal is
        // exactly on the hour.
        c.clear();
        c.set(2027, Calendar.JANUARY, 4, 10, 0);
        tenLocal = c.getTimeInMillis();
    }

    /**
     * Returns the URI passed to onPostExecute, which is posted to the main looper and so needs
     * idle before it can be read. A null attendee means a null attendee list rather than an empty
     * one.
     */
    private Uri create(ContentValues values, String firebaseKey, Contact attendee) {
        final Uri[] created = {null};
        new MeetingHelper.CreateMeetingTask(app, attendee == null ? null
                : Collections.singletonList(new Attendee(attendee)), firebaseKey, null) {
            @Override
            protected void onPostExecute(Uri uri) {
                created[0] = uri;
            }
        }.execute(values);
        shadowOf(Looper.getMainLooper()).idle();
        return created[0];
    }

    /**
     * A one-hour event: the end is 3600000 ms, or 60 minutes, after tenLocal.
     */
    private ContentValues meeting(boolean allDay) {
        ContentValues v = new ContentValues();
        v.put(Events.TITLE, "Offsite");
        v.put(Events.ALL_DAY, allDay);
        v.put(Events.DTSTART, tenLocal);
        v.put(Events.DTEND, tenLocal + 3600000);
        return v;
    }

    @Test
    public void anAllDayMeetingTakesWholeUtcDaysAndItsAttendees() {
        Contact ada = new Contact();
        ada.setName("Ada Lovelace");
        ada.setEmail("ada@example.com");
        ContentValues v = meeting(true);
        // A reminder of -1 minutes is expected to produce no reminder row, as checked below.
        v.put(Reminders.MINUTES, -1);
        // An empty rule is expected to be stored as null, not as an empty string.
        v.put(Events.RRULE, "");
        Uri uri = create(v, null, ada);

        Cursor c = app.getContentResolver().query(uri, new String[]{Events.DTSTART, Events.DTEND,
                Events.EVENT_TIMEZONE, Events.RRULE}, null, null, null);
        assertTrue(c.moveToFirst());
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        // Midnight UTC on the same calendar day; the 10:00 to 11:00 hour widens to this whole day.
        utc.set(2027, Calendar.JANUARY, 4);
        assertEquals(utc.getTimeInMillis(), c.getLong(0));
        // 86400000 ms is 24 hours, so the end is the following UTC midnight.
        assertEquals(utc.getTimeInMillis() + 86400000, c.getLong(1));
        assertEquals("UTC", c.getString(2));
        assertNull(c.getString(3));
        c.close();
        assertEquals("no reminder", 0, count(Reminders.CONTENT_URI));
        // The event id is the last path segment of the URI the task returned.
        assertEquals("ada@example.com", MeetingHelper.getAttendeesForMeeting(app,
                Long.valueOf(uri.getLastPathSegment())).get(0).getEmail());
    }

    @Test
    public void anAcceptedInviteGetsTheDefaultCalendarAndTheDeviceZoneAndNoNewCloudMeeting() {
        Uri uri = create(meeting(false), "invite-key", null);

        Cursor c = app.getContentResolver().query(uri, new String[]{Events.CALENDAR_ID,
                Events.EVENT_TIMEZONE, Events.DTEND}, null, null, null);
        assertTrue(c.moveToFirst());
        // With a firebase key given, the event goes into calendar id 1 rather than any other
        // calendar.
        assertEquals(1, c.getLong(0));
        assertEquals(TimeZone.getDefault().getID(), c.getString(1));
        // Unlike the all-day case, a timed event keeps its end unchanged at tenLocal plus one
        // hour.
        assertEquals(tenLocal + 3600000, c.getLong(2));
        c.close();
        // Starts as true, so the test also fails if the listener never reports.
        final boolean[] cloudMeetings = {true};
        new Firebase(app.getString(R.string.firebase)).child("meetings").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        cloudMeetings[0] = snapshot.exists();
                    }

                    @Override
                    public void onCancelled(FirebaseError error) {
                    }
                });
        // Delivers the Firebase callback posted to the main looper before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cloudMeetings[0]);
    }

    /**
     * Counts every row of the table, since no projection or selection is given.
     */
    private int count(Uri table) {
        Cursor c = app.getContentResolver().query(table, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
