// Stand-in for k-9 mail's com.fsck.k9.mail.internet.MimeMessage (library not served): a message
// being composed, or one read from a server folder.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import jakarta.mail.Session;

public class MimeMessage extends Message {
    public MimeMessage() {
        super(new jakarta.mail.internet.MimeMessage(Session.getInstance(new Properties())), null, null, -1);
    }

    /** A message of a server folder with the given UID (stand-in only). */
    public MimeMessage(jakarta.mail.Message remote, Folder folder, long uid) {
        super((jakarta.mail.internet.MimeMessage) remote, remote, folder, uid);
    }

    /** hideTimeZone is ignored: the date is written in the device's zone. */
    public void addSentDate(Date sentDate, boolean hideTimeZone) throws MessagingException {
        try {
            mMessage.setSentDate(sentDate);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void generateMessageId() throws MessagingException {
        try {
            mMessage.setHeader("Message-ID", "<" + UUID.randomUUID() + "@flo.local>");
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
