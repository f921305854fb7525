/*
 * Static entry points for finding, updating and inserting calendars. Each method builds a new
 * CalendarFinder, CalendarUpdater or CalendarInserter from the given context, forwards its
 * arguments unchanged and returns that helper's result, so nothing is kept between calls and calls
 * may come in any order. Only the lookup by id and the one-argument calendar list declare checked
 * exceptions; the other methods pass back whatever the helper returns.
 */
package se.elvavia.android.helpers;

import android.content.Context;

import java.util.List;

import se.elvavia.android.exceptions.CalendarNotFoundException;
import se.elvavia.android.exceptions.NoCalendarsFoundException;
import se.elvavia.android.helpers.calendar.CalendarFinder;
import se.elvavia.android.helpers.calendar.CalendarInserter;
import se.elvavia.android.helpers.calendar.CalendarUpdater;
import se.elvavia.android.models.Calendar;

/*
    Class used to find, update and insert calendars
 */
public class CalendarHelper {
    private static final String TAG = CalendarHelper.class.getSimpleName();

    /**
     * CalendarNotFoundException from CalendarFinder propagates unchanged to the caller.
     */
    public static Calendar getCalendarById(Context context, String id) throws CalendarNotFoundException {
        CalendarFinder cf = new CalendarFinder(context);
        return cf.getCalendarById(id);
    }

    /**
     * Declares no checked exception, so any no-match result comes from CalendarFinder itself.
     */
    public static Calendar getCalendarByName(Context context, String name) {
        CalendarFinder cf = new CalendarFinder(context);
        return cf.getCalendarByName(name);
    }

    public static List<Calendar> getCalendars(Context context) throws NoCalendarsFoundException {
        CalendarFinder cf = new CalendarFinder(context);
        return cf.getCalendars();
    }

    /**
     * Forwards to getCalendarsOwner and, unlike the one-argument overload, declares no
     * NoCalendarsFoundException.
     */
    public static List<Calendar> getCalendars(Context context, boolean withOwner) {
        CalendarFinder cf = new CalendarFinder(context);
        return cf.getCalendarsOwner();
    }

    /**
     * A fresh CalendarUpdater is built per call; id and newName go through untouched.
     */
    public static void updateCalendarDisplayName(Context context, String id, String newName) {
        CalendarUpdater cu = new CalendarUpdater(context);
        cu.updateCalendarDisplayName(id, newName);
    }

    public static void updateCalendarColor(Context context, String id, Integer newColor) {
        CalendarUpdater cu = new CalendarUpdater(context);
        cu.updateCalendarColor(id, newColor);
    }

    /**
     * All seven values go to CalendarInserter as given, and its long result is returned unchanged.
     */
    public static long insertCalendar(Context context, String accountName,
                                       String accountType, String name, String displayName, Integer colour,
                                       Integer calendarAccessLevel, String ownerAccount) {
        CalendarInserter ci = new CalendarInserter(context);
        return ci.insertCalendar(accountName, accountType, name, displayName, colour, calendarAccessLevel, ownerAccount);
    }

    /**
     * Account type and access level are not passed here; CalendarInserter.insertLocalCalendar
     * supplies whatever it uses for them.
     */
    public static long insertLocalCalendar(Context context, String accountName, String name, Integer colour, String ownerAccount) {
        CalendarInserter ci = new CalendarInserter(context);
        return ci.insertLocalCalendar(accountName,name, colour, ownerAccount);
    }
}
