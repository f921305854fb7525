// Stand-in for k-9 mail's com.fsck.k9.mail.AuthType (library not served): the login mechanism.
// PLAIN logs in with user and password (IMAP LOGIN / SMTP AUTH PLAIN or LOGIN); XOAUTH2 sends the
// password as an OAuth2 bearer token (SASL XOAUTH2).
package com.fsck.k9.mail;

public enum AuthType {
    PLAIN,
    XOAUTH2
}
