package se.elvavia.android.exceptions;

/**
 * This exception should be thrown if the array of keys and the array of objects
 * does not match.
 */
public class KeyAndArrayMissmatchException extends Exception {

    /**
     * The message is fixed; the mismatching keys or sizes are not recorded.
     */
    public KeyAndArrayMissmatchException() {
        super("The array of keys and the array of objects do not match.");
    }
}
