// Stand-in for k-9 mail's com.fsck.k9.mail.Folder (library not served): a remote mailbox, backed
// by a Jakarta Mail folder. Message ids are the server UIDs.
package com.fsck.k9.mail;

import com.fsck.k9.mail.internet.MimeMessage;
import com.sun.mail.iap.ProtocolException;
import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.protocol.IMAPProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.UIDFolder;

public class Folder {
    private final javax.mail.Folder mFolder;

    public Folder(javax.mail.Folder folder) {
        mFolder = folder;
    }

    /** Opens the folder read-write (mode is ignored) unless it is open. */
    public void open(int mode) throws MessagingException {
        try {
            if (!mFolder.isOpen()) mFolder.open(javax.mail.Folder.READ_WRITE);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Cannot open folder " + mFolder.getFullName() + ": " + e.getMessage(), e);
        }
    }

    /** The full name, as passed to Store.getFolder. */
    public String getName() {
        return mFolder.getFullName();
    }

    public int getMessageCount() throws MessagingException {
        try {
            if (mFolder.isOpen() && mFolder instanceof IMAPFolder) {
                // an open folder keeps its count until the server tells news: ask for them
                ((IMAPFolder) mFolder).doCommand(new IMAPFolder.ProtocolCommand() {
                    @Override
                    public Object doCommand(IMAPProtocol protocol) throws ProtocolException {
                        protocol.noop();
                        return null;
                    }
                });
            }
            return mFolder.getMessageCount();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Messages start..end by sequence number (1-based, inclusive), oldest first. */
    public List<? extends Message> getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        try {
            open(0);
            javax.mail.Message[] messages = mFolder.getMessages(start, end);
            javax.mail.FetchProfile uids = new javax.mail.FetchProfile();
            uids.add(UIDFolder.FetchProfileItem.UID);
            mFolder.fetch(messages, uids);
            List<MimeMessage> result = new ArrayList<>();
            for (javax.mail.Message m : messages) {
                result.add(new MimeMessage(m, this, ((UIDFolder) mFolder).getUID(m)));
            }
            return result;
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Message getMessage(String uid) throws MessagingException {
        try {
            open(0);
            javax.mail.Message m = ((UIDFolder) mFolder).getMessageByUID(Long.parseLong(uid));
            if (m == null) throw new MessagingException("No message " + uid + " in " + getName());
            return new MimeMessage(m, this, Long.parseLong(uid));
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** FLAGS and ENVELOPE load headers and flags; BODY downloads each whole message. */
    public void fetch(List<? extends Message> messages, FetchProfile profile, MessageRetrievalListener listener)
            throws MessagingException {
        if (messages.isEmpty()) return;
        try {
            javax.mail.FetchProfile fp = new javax.mail.FetchProfile();
            fp.add(javax.mail.FetchProfile.Item.FLAGS);
            fp.add(javax.mail.FetchProfile.Item.ENVELOPE);
            fp.add(javax.mail.FetchProfile.Item.CONTENT_INFO);
            javax.mail.Message[] remote = new javax.mail.Message[messages.size()];
            for (int i = 0; i < remote.length; i++) remote[i] = messages.get(i).mRemote;
            mFolder.fetch(remote, fp);
            if (profile.contains(FetchProfile.Item.BODY)) {
                for (Message m : messages) m.loadBody();
            }
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The part is already local: BODY fetches whole messages. */
    public void fetchPart(Message message, Part part, MessageRetrievalListener listener) throws MessagingException {
        try {
            message.loadBody();
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Removes deleted messages, by UID when the server can (stand-in only). */
    void expunge(javax.mail.Message message) throws javax.mail.MessagingException {
        if (mFolder instanceof IMAPFolder) {
            ((IMAPFolder) mFolder).expunge(new javax.mail.Message[]{message});
        } else {
            mFolder.expunge();
        }
    }
}
