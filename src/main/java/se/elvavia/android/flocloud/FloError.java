package se.elvavia.android.flocloud;

/**
 * This ENUM describes the different errors that could be sent from the FloCloud Platform.
 */
public enum FloError{
    /**
     * Grouped as empty or invalid input first, then account and permission results, then server
     * errors.
     */
    EMPTY_PASSWORD,
    EMPTY_EMAIL,
    EMPTY_TOKEN,
    INVALID_EMAIL,
    INVALID_TOKEN,
    ENFORCE_PASSWORD_RESET,

    USER_DOES_NOT_EXIST,
    PERMISSION_DENIED,
    EMAIL_ALREADY_REGISTERED,
    INVALID_PASSWORD,

    SERVER_ERROR;
}
