/*
 * Maps the current row of a CalendarContract.Calendars cursor onto a Calendar model.
 * CalendarFinder queries with CALENDAR_PROJECTION and hands each positioned row here. Each column
 * index is looked up by name. The id, account, display, owner, color, access, time zone and
 * allowed-values fields are read and copied through setters. The cursor is neither moved nor
 * closed.
 */
package se.elvavia.android.helpers.calendar;

import android.database.Cursor;
import android.provider.CalendarContract;

import se.elvavia.android.models.Calendar;

public class CalendarFactory {

    /**
     * Lookup by name makes the result independent of projection order. Every column read here must
     * still be in the projection, and CALENDAR_PROJECTION contains each of them.
     */
    public static Calendar fromCursor(Cursor cursor) {
        Calendar result;

        int _idColumn = cursor.getColumnIndex(CalendarContract.Calendars._ID);
        int columnAccountName = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_NAME);
        int _calendarAccountType = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
        int _calendarDisplayName = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME);
        int _calendarOwner = cursor.getColumnIndex(CalendarContract.Calendars.OWNER_ACCOUNT);
        int _calendarName = cursor.getColumnIndex(CalendarContract.Calendars.NAME);
        int _calendarColor = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_COLOR);
        int _calendarAccessLevel = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);
        int columnCalendarTimezone = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_TIME_ZONE);
        int _calendarAllowedReminders = cursor.getColumnIndex(CalendarContract.Calendars.ALLOWED_REMINDERS);
        int _calendarAllowedAvailability = cursor.getColumnIndex(CalendarContract.Calendars.ALLOWED_AVAILABILITY);
        int _calendarAllowedAttendeeTypes = cursor.getColumnIndex(CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES);
        int columnAccessLevel = cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL);

        // getLong returns a primitive that is boxed here, so calendarId is never null.
        Long calendarId = cursor.getLong(_idColumn);
        String calendarAccountName = cursor.getString(columnAccountName);
        String calendarAccountType = cursor.getString(_calendarAccountType);
        String calendarDisplayName = cursor.getString(_calendarDisplayName);
        String calendarOwner = cursor.getString(_calendarOwner);
        String calendarName = cursor.getString(_calendarName);
        // The color is a packed int; boxing it into Integer means the setter never receives null
        // from this path.
        Integer calendarColor = cursor.getInt(_calendarColor);
        Integer accessLevel = cursor.getInt(_calendarAccessLevel);
        String calendarTimezone = cursor.getString(columnCalendarTimezone);
        // The ALLOWED_* columns are kept as the raw strings the provider stores, comma-separated
        // lists of integer codes, without parsing them.
        String calendarAllowedReminders = cursor.getString(_calendarAllowedReminders);
        String calendarAllowedAvailability = cursor.getString(_calendarAllowedAvailability);
        String calendarAllowedAttendeeTypes = cursor.getString(_calendarAllowedAttendeeTypes);
        cursor.getInt(columnAccessLevel);

        result = new Calendar();
        result.setId(calendarId);
        result.setAccountName(calendarAccountName);
        result.setAccountType(calendarAccountType);
        result.setCalendarDisplayName(calendarDisplayName);
        result.setOwnerAccount(calendarOwner);
        result.setName(calendarName);
        result.setCalendarColor(calendarColor);
        result.setCalendarAccessLevel(accessLevel);
        result.setCalendarTimeZone(calendarTimezone);
        result.setAllowedReminders(calendarAllowedReminders);
        result.setAllowedAvailability(calendarAllowedAvailability);
        result.setAllowedAttendeeTypes(calendarAllowedAttendeeTypes);
        // The one access level value fills both setCalendarAccessLevel and setAccessLevel, so the
        // two fields always agree for a Calendar built here.
        result.setAccessLevel(accessLevel);

        return result;
    }
}
