// Stand-in for k-9 mail's com.fsck.k9.mail.MessageRetrievalListener (library not served): the
// progress callback type of Folder's fetch methods; the app always passes null.
package com.fsck.k9.mail;

public interface MessageRetrievalListener {
}
