package se.elvavia.android.exceptions;

/**
 * This exception should be thrown when an email provider asks to run but
 * it already runs inbox handling.
 */
public class EmailProviderAlreadyRunningException extends Exception {
    public EmailProviderAlreadyRunningException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The underlying failure is kept as the cause, so its stack trace is preserved.
     */
    public EmailProviderAlreadyRunningException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
