package se.elvavia.android.exceptions;

/**
 * This exception should be catched when the calendar was not found.
 */
public class CalendarNotFoundException extends Exception {
    /**
     * The message is always the same fixed text, and no cause can be attached.
     */
    public CalendarNotFoundException() {
        super("The calendar was not found!");
    }
}
