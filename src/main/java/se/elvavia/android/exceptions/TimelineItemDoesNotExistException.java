/*
 * A checked exception with a fixed message for removing a timeline item that does not exist.
 */
package se.elvavia.android.exceptions;

public class TimelineItemDoesNotExistException extends Exception {
    public TimelineItemDoesNotExistException() {
        super("The TimelineItem does not exist, could not remove it.");
    }
}
