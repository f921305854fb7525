// Stand-in for k-9 mail's com.fsck.k9.mail.ConnectionSecurity (library not served).
package com.fsck.k9.mail;

public enum ConnectionSecurity {
    NONE,
    STARTTLS_REQUIRED,
    SSL_TLS_REQUIRED
}
