/*
 * A checked exception with a fixed message for a dragged item that was not found.
 */
package se.elvavia.android.exceptions;

public class DraggedItemNotFoundException extends Exception {
    public DraggedItemNotFoundException() {
        super("The dragged item was not found, it was probably \"null\"");
    }
}
