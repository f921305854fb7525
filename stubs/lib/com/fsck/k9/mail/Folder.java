// Stand-in for k-9 mail's com.fsck.k9.mail.Folder (library not served): a remote mailbox, backed
// by a Jakarta Mail folder. Message ids are the server UIDs.
package com.fsck.k9.mail;

import com.fsck.k9.mail.internet.MimeMessage;
import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.UIDFolder;

public class Folder {
    private final jakarta.mail.Folder mFolder;

    public Folder(jakarta.mail.Folder folder) {
        mFolder = folder;
    }

    /** Opens the folder read-write (mode is ignored) unless it is open. */
    public void open(int mode) throws MessagingException {
        try {
            if (!mFolder.isOpen()) mFolder.open(jakarta.mail.Folder.READ_WRITE);
        } catch (jakarta.mail.MessagingException e) {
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
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Messages start..end by sequence number (1-based, inclusive), oldest first. */
    public List<? extends Message> getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
            throws MessagingException {
        try {
            open(0);
            jakarta.mail.Message[] messages = mFolder.getMessages(start, end);
            jakarta.mail.FetchProfile uids = new jakarta.mail.FetchProfile();
            uids.add(UIDFolder.FetchProfileItem.UID);
            mFolder.fetch(messages, uids);
            List<MimeMessage> result = new ArrayList<>();
            for (jakarta.mail.Message m : messages) {
                result.add(new MimeMessage(m, this, ((UIDFolder) mFolder).getUID(m)));
            }
            return result;
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Message getMessage(String uid) throws MessagingException {
        try {
            open(0);
            jakarta.mail.Message m = ((UIDFolder) mFolder).getMessageByUID(Long.parseLong(uid));
            if (m == null) throw new MessagingException("No message " + uid + " in " + getName());
            return new MimeMessage(m, this, Long.parseLong(uid));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** FLAGS and ENVELOPE load headers and flags; BODY downloads each whole message. */
    public void fetch(List<? extends Message> messages, FetchProfile profile, MessageRetrievalListener listener)
            throws MessagingException {
        if (messages.isEmpty()) return;
        try {
            jakarta.mail.FetchProfile fp = new jakarta.mail.FetchProfile();
            fp.add(jakarta.mail.FetchProfile.Item.FLAGS);
            fp.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
            fp.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
            jakarta.mail.Message[] remote = new jakarta.mail.Message[messages.size()];
            for (int i = 0; i < remote.length; i++) remote[i] = messages.get(i).mRemote;
            mFolder.fetch(remote, fp);
            if (profile.contains(FetchProfile.Item.BODY)) {
                for (Message m : messages) m.loadBody();
            }
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** The part is already local: BODY fetches whole messages. */
    public void fetchPart(Message message, Part part, MessageRetrievalListener listener) throws MessagingException {
        try {
            message.loadBody();
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Removes deleted messages, by UID when the server can (stand-in only). */
    void expunge(jakarta.mail.Message message) throws jakarta.mail.MessagingException {
        if (mFolder instanceof IMAPFolder) {
            ((IMAPFolder) mFolder).expunge(new jakarta.mail.Message[]{message});
        } else {
            mFolder.expunge();
        }
    }
}
