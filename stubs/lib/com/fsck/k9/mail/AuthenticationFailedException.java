// Stand-in for k-9 mail's com.fsck.k9.mail.AuthenticationFailedException (library not served):
// the server refused the user name, password or token.
package com.fsck.k9.mail;

public class AuthenticationFailedException extends MessagingException {
    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
