/*
 * Tests for the calendar settings, run against a calendar provider installed in the test. Before
 * each test the device has the app's own calendar, taken as the first selected one, and a local
 * Work calendar. The tests switch calendars off and check which stay selected and which becomes
 * default. They check that a switched-off calendar's meetings leave the main timeline, and that
 * the default calendar and reminder chosen from list dialogs are saved and shown.
 */
package se.elvavia.android.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.TimeZone;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.helpers.CalendarHelper;
import se.elvavia.android.helpers.meeting.MeetingInserter;
import se.elvavia.android.timelinev2.TimelineView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsActivityTest {
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Id of the app's own calendar, read in the setup as the first selected calendar.
     */
    private long mFlo;
    /**
     * Id of the local Work calendar added in the setup.
     */
    private long mWork;

    /** A device with the app's own calendar and a work calendar. */
    @Before
    public void calendars() {
        // Installs the calendar provider, so calendar queries and inserts made by the app and
        // helpers have a backing store.
        CalendarProvider2.install();
        // Relies on the app's own calendar being first among the selected calendars on a fresh
        // provider.
        mFlo = FloUtils.Calendars.getSelectedCalendars(ctx)[0];
        mWork = CalendarHelper.insertLocalCalendar(ctx, "me", "Work", Color.RED, "me");
    }

    /** Switching a calendar off leaves the other selected and default; the last one can't go off. */
    @Test
    public void switchCalendarOff() throws Exception {
        CalendarSettingsActivity settings = Robolectric.setupActivity(CalendarSettingsActivity.class);
        LinearLayout list = (LinearLayout) settings.findViewById(R.id.calendar_settings_list);
        // Row 1 is Work, so row 0 is the app's own calendar.
        assertEquals("Work", ((SwitchCompat) list.getChildAt(1)).getText().toString());

        // Switches the app's calendar off, leaving Work as the only selected calendar.
        list.getChildAt(0).performClick();
        assertArrayEquals(new Long[]{mWork}, FloUtils.Calendars.getSelectedCalendars(ctx));
        // With one calendar left, its switch is disabled so it cannot be turned off too.
        assertFalse(list.getChildAt(1).isEnabled());
        assertEquals(mWork, FloUtils.Calendars.getDefaultCalendar(ctx));
    }

    /** From the main screen: settings, calendars, Home off; back there, Home's meeting has left the timeline. */
    @Test
    public void calendarOffLeavesTheTimeline() {
        long home = CalendarHelper.insertLocalCalendar(ctx, "me", "Home", Color.BLUE, "me");
        // Today at 9 o'clock; minutes and seconds stay as they are now, which does not matter
        // since both meetings are placed relative to it.
        java.util.Calendar nine = java.util.Calendar.getInstance();
        nine.set(java.util.Calendar.HOUR_OF_DAY, 9);
        String zone = TimeZone.getDefault().getID();
        // Standup runs 9 to 10 on Work and Dentist runs 12 to 13 on Home, so the two do not
        // overlap.
        new MeetingInserter(ctx).insertMeeting(Long.toString(mWork), "Standup", null, null,
                nine.getTimeInMillis(), nine.getTimeInMillis() + HOUR, zone);
        new MeetingInserter(ctx).insertMeeting(Long.toString(home), "Dentist", null, null,
                nine.getTimeInMillis() + 3 * HOUR, nine.getTimeInMillis() + 4 * HOUR, zone);
        FloActivity main = Robolectric.buildActivity(FloActivity.class).setup().visible().get();
        // Idles the main looper so queued loading finishes and the timeline holds both meetings.
        shadowOf(Looper.getMainLooper()).idle();
        TimelineView timeline = (TimelineView) main.findViewById(R.id.flo_timeline);
        assertEquals(2, timeline.getChildCount());

        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, request.intent).setup().get();
        settings.findViewById(R.id.settings_calendars).performClick();
        CalendarSettingsActivity calendars = Robolectric.buildActivity(CalendarSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        LinearLayout list = (LinearLayout) calendars.findViewById(R.id.calendar_settings_list);
        // Home is row 2, after the app's calendar and Work.
        assertEquals("Home", ((SwitchCompat) list.getChildAt(2)).getText().toString());
        list.getChildAt(2).performClick();
        // Finishes both settings screens and delivers RESULT_CANCELED to the main screen, as
        // pressing back would; the main screen then reloads without Home.
        calendars.finish();
        settings.finish();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, timeline.getChildCount());
        assertEquals("Standup", ((TextView) timeline.getChildAt(0).findViewById(R.id.element_meeting_title)).getText().toString());
    }

    /** The default calendar and reminder are chosen from lists and read back. */
    @Test
    public void chooseDefaults() throws Exception {
        CalendarSettingsActivity settings = Robolectric.setupActivity(CalendarSettingsActivity.class);
        assertEquals(mFlo, FloUtils.Calendars.getDefaultCalendar(ctx));
        choose(settings.findViewById(R.id.calendar_settings_default), 1);
        assertEquals(mWork, FloUtils.Calendars.getDefaultCalendar(ctx));
        assertEquals("Default calendar: Work", text(settings, R.id.calendar_settings_default));

        // -1 is read when no default reminder has been chosen.
        assertEquals(-1, FloUtils.Calendars.getDefaultReminder(ctx));
        // Item 2 of the reminder list is saved as 15 minutes.
        choose(settings.findViewById(R.id.calendar_settings_reminder), 2);
        assertEquals(15, FloUtils.Calendars.getDefaultReminder(ctx));
        assertEquals("Default reminder: 15 minutes before", text(settings, R.id.calendar_settings_reminder));
    }

    /**
     * Clicking a row opens its list dialog; the item is then clicked in the most recent alert
     * dialog.
     */
    private static void choose(View row, int item) {
        row.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String text(CalendarSettingsActivity settings, int row) {
        return ((TextView) settings.findViewById(row)).getText().toString();
    }
}
