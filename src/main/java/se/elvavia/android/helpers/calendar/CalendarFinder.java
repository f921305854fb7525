/*
 * Reads calendars from the system calendar provider through a ContentResolver and turns each
 * matching row into a Calendar via CalendarFactory. The lookups are by _ID, by exact NAME, all
 * rows, or rows with owner access. Each one queries with CALENDAR_PROJECTION and a bound selection
 * argument, walks the cursor, and closes it before returning. They report no match differently: by
 * id throws CalendarNotFoundException, by name returns null, and both list methods return an empty
 * list.
 */
package se.elvavia.android.helpers.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import se.elvavia.android.exceptions.CalendarNotFoundException;
import se.elvavia.android.exceptions.NoCalendarsFoundException;
import se.elvavia.android.models.Calendar;

public class CalendarFinder {

    private static final String TAG = CalendarFinder.class.getSimpleName();

    /**
     * Must hold every column CalendarFactory reads, because the factory finds them by name and not
     * by position.
     */
    public static final String[] CALENDAR_PROJECTION = {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.OWNER_ACCOUNT,
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.CALENDAR_COLOR,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
            CalendarContract.Calendars.CALENDAR_TIME_ZONE,

            CalendarContract.Calendars.ALLOWED_REMINDERS,
            CalendarContract.Calendars.ALLOWED_AVAILABILITY,
            CalendarContract.Calendars.ALLOWED_ATTENDEE_TYPES,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
    };

    Context context;
    ContentResolver contentResolver;
    Uri uri;

    public CalendarFinder(Context context) {
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.uri = CalendarContract.Calendars.CONTENT_URI;
    }

    /**
     * The id is bound to the ? placeholder rather than concatenated, so "7" matches the row whose
     * _ID is 7. Only the first matching row is used. The cursor is closed on both paths, before
     * the return and before the throw.
     */
    public Calendar getCalendarById(String id) throws CalendarNotFoundException {
        Calendar result = null;
        Cursor cursor;
        String where = "(" + CalendarContract.Calendars._ID + " = ?)";
        String[] whereArgs = new String[]{id};
        cursor = contentResolver.query(this.uri,
                CALENDAR_PROJECTION,
                where,
                whereArgs,
                null);

        // moveToFirst returns false only when the query produced no rows, which is the not-found
        // case.
        if (cursor.moveToFirst()) {
            result = CalendarFactory.fromCursor(cursor);
        } else {
            cursor.close();
            throw new CalendarNotFoundException();
        }

        cursor.close();

        return result;
    }

    /**
     * Returns the first calendar whose NAME matches exactly, or null when none does.
     */
    public Calendar getCalendarByName(String name) {
        Calendar result = null;
        Cursor cursor;
        String where = "(" + CalendarContract.Calendars.NAME + " = ?)";
        String[] whereArgs = new String[]{name};
        cursor = contentResolver.query(this.uri,
                CALENDAR_PROJECTION,
                where,
                whereArgs,
                null);


        // Only the first row is read, so with several calendars sharing a NAME the provider's
        // default order decides which one is returned.
        if (cursor.moveToFirst()) {
            result = CalendarFactory.fromCursor(cursor);
        }

        cursor.close();

        return result;
    }

    /**
     * An empty table gives an empty list without throwing. NoCalendarsFoundException is thrown
     * only when something inside the read loop throws. The finally block closes the cursor on both
     * paths.
     */
    public List<Calendar> getCalendars() throws NoCalendarsFoundException {
        List<Calendar> result = new ArrayList<Calendar>();

        Calendar calendar;
        Cursor cursor;
        cursor = contentResolver.query(this.uri,
                CALENDAR_PROJECTION,
                null,
                null,
                null);
        try {
            if (cursor.moveToFirst()) {
                // After the last row, moveToNext leaves the cursor past the end and isAfterLast
                // ends the loop. Calendars are added in cursor order.
                while (!cursor.isAfterLast()) {
                    calendar = CalendarFactory.fromCursor(cursor);
                    result.add(calendar);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            throw new NoCalendarsFoundException();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }


        return result;
    }

    /**
     * Compares CALENDAR_ACCESS_LEVEL with CAL_ACCESS_OWNER passed as its decimal string, so only
     * calendars the account owns are returned. No match gives an empty list, never null.
     */
    public List<Calendar> getCalendarsOwner() {
        List<Calendar> result = new ArrayList<Calendar>();

        Calendar calendar;
        Cursor cursor;
        String where = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " = ?";
        String[] whereArgs = new String[]{Integer.toString(
                CalendarContract.Calendars.CAL_ACCESS_OWNER
        )};
        cursor = contentResolver.query(this.uri,
                CALENDAR_PROJECTION,
                where,
                whereArgs,
                null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                calendar = CalendarFactory.fromCursor(cursor);

                result.add(calendar);

                cursor.moveToNext();
            }
        }


        cursor.close();

        return result;
    }
}
