// Stand-in for k-9 mail's com.fsck.k9.mail.Store (library not served): a remote mail store.
package com.fsck.k9.mail;

public abstract class Store {
    /** Connects and logs in; throws when the server or the credentials are wrong. */
    public abstract void checkSettings() throws MessagingException;

    public abstract Folder getFolder(String name) throws MessagingException;
}
