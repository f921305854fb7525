// Stand-in for k-9 mail's com.fsck.k9.mail.Flag (library not served): the message flags the app
// reads. FORWARDED is the IMAP keyword $Forwarded.
package com.fsck.k9.mail;

public enum Flag {
    SEEN,
    ANSWERED,
    FORWARDED
}
