package se.elvavia.android.settings;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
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
import org.robolectric.shadows.ShadowAlertDialog;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private long mFlo;
    private long mWork;

    /** A device with the app's own calendar and a work calendar. */
    @Before
    public void calendars() {
        CalendarProvider2.install();
        mFlo = FloUtils.Calendars.getSelectedCalendars(ctx)[0];
        ContentValues work = new ContentValues();
        work.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
        work.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        work.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Work");
        mWork = ContentUris.parseId(ctx.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "me")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                .build(), work));
    }

    /** Switching a calendar off leaves the other selected and default; the last one can't go off. */
    @Test
    public void switchCalendarOff() throws Exception {
        CalendarSettingsActivity settings = Robolectric.setupActivity(CalendarSettingsActivity.class);
        LinearLayout list = (LinearLayout) settings.findViewById(R.id.calendar_settings_list);
        assertEquals("Work", ((SwitchCompat) list.getChildAt(1)).getText().toString());

        list.getChildAt(0).performClick();
        assertArrayEquals(new Long[]{mWork}, FloUtils.Calendars.getSelectedCalendars(ctx));
        assertFalse(list.getChildAt(1).isEnabled());
        assertEquals(mWork, FloUtils.Calendars.getDefaultCalendar(ctx));
    }

    /** The default calendar and reminder are chosen from lists and read back. */
    @Test
    public void chooseDefaults() throws Exception {
        CalendarSettingsActivity settings = Robolectric.setupActivity(CalendarSettingsActivity.class);
        assertEquals(mFlo, FloUtils.Calendars.getDefaultCalendar(ctx));
        choose(settings.findViewById(R.id.calendar_settings_default), 1);
        assertEquals(mWork, FloUtils.Calendars.getDefaultCalendar(ctx));
        assertEquals("Default calendar: Work", text(settings, R.id.calendar_settings_default));

        assertEquals(-1, FloUtils.Calendars.getDefaultReminder(ctx));
        choose(settings.findViewById(R.id.calendar_settings_reminder), 2);
        assertEquals(15, FloUtils.Calendars.getDefaultReminder(ctx));
        assertEquals("Default reminder: 15 minutes before", text(settings, R.id.calendar_settings_reminder));
    }

    private static void choose(View row, int item) {
        row.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String text(CalendarSettingsActivity settings, int row) {
        return ((TextView) settings.findViewById(row)).getText().toString();
    }
}
