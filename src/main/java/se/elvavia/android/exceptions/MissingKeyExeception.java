package se.elvavia.android.exceptions;

/**
 * This exception should be thrown when a firebase key is missing.
 *
 */
public class MissingKeyExeception extends Exception{
    /**
     * The message is fixed; which key is missing is not recorded.
     */
    public MissingKeyExeception() {
        super("The Firebase key is missing.");
    }
}
