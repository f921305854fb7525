package se.elvavia.android.exceptions;

/**
 * This exception should be thrown if no calendars were found when trying to fetch
 * the known calendars on the device.
 */
public class NoCalendarsFoundException extends Exception {
    /**
     * This is separate from CalendarNotFoundException: here no calendars came back at all.
     */
    public NoCalendarsFoundException() {
        super("No calendars were found on the device.");
    }
}
