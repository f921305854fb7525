/*
 * A checked exception with a fixed message for when no meetings are found.
 */
package se.elvavia.android.exceptions;

public class NoMeetingsFoundException extends Exception {
    public NoMeetingsFoundException() {
        super("No meetings were found");
    }
}
