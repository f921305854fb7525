/*
 * Exercises the calendar helpers' public calls against an installed calendar provider. The calls
 * covered are inserting, listing, finding, renaming and recolouring calendars; reading the
 * instances of a time window with attendees and recurrences; updating an event's times; finding
 * instances by a sync id without a window; and comparing meetings by event id. A fresh provider is
 * installed before each case, so ids and counts start from an empty store.
 */
package se.elvavia.android.helpers;

import android.content.ContentValues;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import se.elvavia.android.exceptions.CalendarNotFoundException;
import se.elvavia.android.helpers.meeting.MeetingFinder;
import se.elvavia.android.helpers.meeting.MeetingInserter;
import se.elvavia.android.helpers.meeting.MeetingUpdater;
import se.elvavia.android.models.Calendar;
import se.elvavia.android.models.Meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The calendar helpers' public calls against the device's calendar provider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CalendarHelperTest {
    /**
     * One hour in milliseconds, used to build all times.
     */
    private static final long H = 3600000L;
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        CalendarProvider2.install();
    }

    /** A new calendar was refused: its account, owner and access level are a sync adapter's to write. */
    @Test
    public void createsFindsRenamesAndRecoloursCalendars() throws Exception {
        long work = CalendarHelper.insertLocalCalendar(app, "me@flo.se", "Work", 0xFF00AA00, "me@flo.se");
        // A second calendar under another account type, so the listings below see two calendars.
        long team = CalendarHelper.insertCalendar(app, "me@flo.se", "com.google", "team", "Team", 0xFF0000AA, 700, "me@flo.se");

        assertEquals(2, CalendarHelper.getCalendars(app).size());
        assertEquals(2, CalendarHelper.getCalendars(app, true).size());
        assertEquals("Work", CalendarHelper.getCalendarByName(app, "Work").getTitle());
        // no calendar of that name: the cursor was read before its first row
        assertNull(CalendarHelper.getCalendarByName(app, "Home"));

        // Calendar ids are passed to these calls as strings.
        CalendarHelper.updateCalendarDisplayName(app, Long.toString(team), "Team A");
        CalendarHelper.updateCalendarColor(app, Long.toString(team), 0xFFAA0000);
        Calendar calendar = CalendarHelper.getCalendarById(app, Long.toString(team));
        assertEquals("Team A", calendar.getTitle());
        assertEquals(0xFFAA0000, calendar.getCalendarColor());
        assertEquals(Long.valueOf(work), CalendarHelper.getCalendarById(app, Long.toString(work)).getId());
    }

    @Test(expected = CalendarNotFoundException.class)
    public void anUnknownCalendarIsNotFound() throws Exception {
        // No calendar exists with id 42, so the lookup throws rather than returning null.
        CalendarHelper.getCalendarById(app, "42");
    }

    /** Every Instances read failed: the factory reads IS_ORGANIZER, which the projection left out. */
    @Test
    public void readsTheInstancesOfAWindowWithTheirAttendees() throws Exception {
        long calendar = CalendarHelper.insertLocalCalendar(app, "me@flo.se", "Work", 0xFF00AA00, "me@flo.se");
        // A fixed instant, so the window does not depend on the clock.
        long day = 1798000000000L;
        long single = new MeetingInserter(app).insertMeeting(Long.toString(calendar), "Review", "Notes", "Room 1", day + 9 * H, day + 10 * H, "UTC");
        ContentValues weekly = new ContentValues();
        weekly.put(Events.CALENDAR_ID, calendar);
        weekly.put(Events.TITLE, "Weekly");
        // The weekly event starts 14 days before `day` at 11:00. Its third occurrence, two weeks
        // later, is `day` + 11 h, inside the window.
        weekly.put(Events.DTSTART, day - 14 * 24 * H + 11 * H);
        weekly.put(Events.DURATION, "P3600S");
        weekly.put(Events.RRULE, "FREQ=WEEKLY");
        weekly.put(Events.EVENT_TIMEZONE, "UTC");
        app.getContentResolver().insert(Events.CONTENT_URI, weekly);
        ContentValues attendee = new ContentValues();
        attendee.put(Attendees.EVENT_ID, single);
        attendee.put(Attendees.ATTENDEE_EMAIL, "anna@flo.se");
        app.getContentResolver().insert(Attendees.CONTENT_URI, attendee);

        // The window spans `day` to `day` + 24 h and is limited to the one calendar.
        List<Meeting> meetings = new MeetingFinder(app).getAllInstancesMeetingsBetweenForCalendar(day, day + 24 * H, new Long[]{calendar});

        assertEquals(2, meetings.size());
        // The single meeting at 09:00 is expected first and the weekly instance at 11:00 second.
        Meeting review = meetings.get(0);
        assertEquals("Review", review.getTitle());
        assertEquals(Long.valueOf(day + 9 * H), review.getStart());
        assertEquals(Long.valueOf(day + 10 * H), review.getEnd());
        assertEquals(Long.toString(single), review.getEventId());
        // The event was created locally, so its organizer flag reads "1".
        assertEquals("1", review.getIsOrganizer());
        assertEquals("anna@flo.se", review.getAttendees().get(0).getEmail());
        Meeting instance = meetings.get(1);
        assertEquals(Long.valueOf(day + 11 * H), instance.getStart());
        assertTrue(instance.isRecurring());
        assertEquals("P3600S", instance.getDuration());
        // Only one calendar exists, so the lookup over all calendars returns the same list.
        assertEquals(meetings, new MeetingFinder(app).getAllInstancesMeetingsBetween(day, day + 24 * H));

        new MeetingUpdater(app, Long.toString(single)).updateMeetingStartAndEndTime(day + 13 * H, day + 14 * H);
        assertEquals(Long.valueOf(day + 13 * H), new MeetingFinder(app).getEventMeetingById(Long.toString(single)).getStart());
        assertFalse(new MeetingFinder(app).getAllEventsMeetings().isEmpty());
    }

    /** The lookups that name no window asked for instances/when, an address the provider does not serve. */
    @Test
    public void findsInstancesWithoutAWindow() throws Exception {
        long calendar = CalendarHelper.insertLocalCalendar(app, "me@flo.se", "Work", 0xFF00AA00, "me@flo.se");
        ContentValues event = new ContentValues();
        event.put(Events.CALENDAR_ID, calendar);
        event.put(Events.TITLE, "Review");
        event.put(Events.DTSTART, System.currentTimeMillis() + H);
        event.put(Events.DTEND, System.currentTimeMillis() + 2 * H);
        event.put(Events.EVENT_TIMEZONE, "UTC");
        event.put(Events.SYNC_DATA1, "g-1");
        // Inserted as a sync adapter, because the provider lets only a sync adapter write
        // SYNC_DATA1. The insert also names the account.
        app.getContentResolver().insert(Events.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me@flo.se")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build(), event);

        MeetingFinder finder = new MeetingFinder(app);
        // The event starts an hour from now, so these lookups, which take no window, still find
        // it.
        assertEquals("Review", finder.getAllInstancesMeetings().get(0).getTitle());
        assertEquals("Review", finder.getInstanceMeetingById("g-1").getTitle());
        assertEquals("Review", finder.getInstanceMeetingBySyncData1("g-1").getTitle());
        assertFalse(finder.isAllDayInstanceMeeting("g-1").isAllDay());
        // Looking up by any id resolves the sync id "g-1" to a positive row id.
        assertTrue(finder.getInstancesMeetingIdByAnyId("g-1") > 0);
    }

    /** The constructor that takes an event id dropped it, so the meetings of two events were equal. */
    @Test
    public void meetingsMadeForTwoEventsDiffer() {
        Meeting[] two = new Meeting[2];
        for (int i = 0; i < 2; i++) {
            // Only the second argument, the event id, differs between the two meetings.
            two[i] = new Meeting(null, "e" + i, null, null, null, null, null, 0L, H, false, null, "Review", "1", "1");
        }
        assertEquals("e1", two[1].getEventId());
        // Meetings with different event ids must not be equal.
        assertNotEquals(two[0], two[1]);
    }
}
