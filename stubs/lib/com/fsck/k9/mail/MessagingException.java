// Stand-in for k-9 mail's com.fsck.k9.mail.MessagingException (library not served): any mail
// failure; the Jakarta Mail cause is kept.
package com.fsck.k9.mail;

public class MessagingException extends Exception {
    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }
}
