// Stand-in for k-9 mail's com.fsck.k9.mail.Message (library not served): a mail message, backed by
// a Jakarta Mail message. A server message keeps its UID, its folder and the server copy (flags,
// delete); after a BODY fetch its content is a local copy of the whole message.
package com.fsck.k9.mail;

import com.fsck.k9.mail.internet.MimeUtility;

import java.util.Date;

import jakarta.mail.Flags;

public abstract class Message implements Part {
    public enum RecipientType {
        TO(jakarta.mail.Message.RecipientType.TO),
        CC(jakarta.mail.Message.RecipientType.CC),
        BCC(jakarta.mail.Message.RecipientType.BCC);

        final jakarta.mail.Message.RecipientType mType;

        RecipientType(jakarta.mail.Message.RecipientType type) {
            mType = type;
        }
    }

    /** The content: the server message itself until its body is fetched, or a local message. */
    protected jakarta.mail.internet.MimeMessage mMessage;
    /** The message on the server, null for a composed one. */
    protected final jakarta.mail.Message mRemote;
    private final Folder mFolder;
    private final long mUid;

    protected Message(jakarta.mail.internet.MimeMessage content, jakarta.mail.Message remote, Folder folder, long uid) {
        mMessage = content;
        mRemote = remote;
        mFolder = folder;
        mUid = uid;
    }

    /** The server UID. */
    public long getId() {
        return mUid;
    }

    public Folder getFolder() {
        return mFolder;
    }

    /** Null when the message has no Date header. */
    public Date getSentDate() {
        try {
            return mMessage.getSentDate();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public String getSubject() {
        try {
            return mMessage.getSubject();
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public Address[] getFrom() throws MessagingException {
        try {
            return Address.fromJakarta(mMessage.getFrom());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public Address[] getRecipients(RecipientType type) throws MessagingException {
        try {
            return Address.fromJakarta(mMessage.getRecipients(type.mType));
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public boolean isSet(Flag flag) {
        try {
            Flags flags = (mRemote != null ? mRemote : mMessage).getFlags();
            switch (flag) {
                case SEEN:
                    return flags.contains(Flags.Flag.SEEN);
                case ANSWERED:
                    return flags.contains(Flags.Flag.ANSWERED);
                default:
                    return flags.contains("$Forwarded");
            }
        } catch (jakarta.mail.MessagingException e) {
            return false;
        }
    }

    public void setFrom(Address from) throws MessagingException {
        try {
            mMessage.setFrom(from.toInternetAddress());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Null or an empty array removes that kind of recipient. */
    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        try {
            jakarta.mail.Address[] list = null;
            if (addresses != null && addresses.length > 0) {
                list = new jakarta.mail.Address[addresses.length];
                for (int i = 0; i < list.length; i++) list[i] = addresses[i].toInternetAddress();
            }
            mMessage.setRecipients(type.mType, list);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void setSubject(String subject) throws MessagingException {
        try {
            mMessage.setSubject(subject, "UTF-8");
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /**
     * Removes the message from its folder. With a trash folder name (other than this folder) it is
     * copied there first, creating the trash folder if needed; with null it is only deleted.
     */
    public void delete(String trashFolderName) throws MessagingException {
        try {
            jakarta.mail.Folder folder = mRemote.getFolder();
            if (trashFolderName != null && !trashFolderName.equals(folder.getFullName())) {
                jakarta.mail.Folder trash = folder.getStore().getFolder(trashFolderName);
                if (!trash.exists()) trash.create(jakarta.mail.Folder.HOLDS_MESSAGES);
                folder.copyMessages(new jakarta.mail.Message[]{mRemote}, trash);
            }
            mRemote.setFlag(Flags.Flag.DELETED, true);
            mFolder.expunge(mRemote);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    /** Never null: "text/plain" when the header is missing. */
    @Override
    public String getContentType() {
        return MimeUtility.contentTypeOf(mMessage);
    }

    @Override
    public String getMimeType() throws MessagingException {
        return MimeUtility.mimeTypeOf(mMessage);
    }

    @Override
    public String getDisposition() throws MessagingException {
        return MimeUtility.firstHeader(mMessage, "Content-Disposition");
    }

    @Override
    public String getContentId() throws MessagingException {
        return MimeUtility.firstHeader(mMessage, "Content-ID");
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return MimeUtility.headerOf(mMessage, name);
    }

    @Override
    public Body getBody() {
        return MimeUtility.bodyOf(mMessage);
    }

    @Override
    public jakarta.mail.Part unwrap() {
        return mMessage;
    }

    /** Downloads the whole server message into a local copy (stand-in only). */
    void loadBody() throws jakarta.mail.MessagingException {
        if (mMessage == mRemote) mMessage = new jakarta.mail.internet.MimeMessage(mMessage);
    }
}
