package se.elvavia.android.exceptions;

/**
 * This class should be thrown if a native item is not found.
 */
public class NativeNotFoundException extends Exception {
    public NativeNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The lower-level failure is kept as the cause.
     */
    public NativeNotFoundException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
