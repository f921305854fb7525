package se.elvavia.android.exceptions;

/**
 * Thrown when a mail account can't be signed in to: its servers are not set, or the server
 * refused the credentials.
 */
public class EmailAuthenticationException extends Exception {

    public EmailAuthenticationException(String message) {
        super(message);
    }
}
