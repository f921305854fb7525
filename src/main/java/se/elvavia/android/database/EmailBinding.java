/*
 * Stores one email summary as a Sugar ORM row and offers static queries and deletes over that
 * table. Rows are told apart by folder type value, emailTypeName and the server's remote id. Sugar
 * maps each camelCase field to a snake_case column, which is why the where clauses name
 * folder_type_value, remote_id and so on. Fields marked @Ignore live only in memory.
 * fromMessageDetails turns a fetched message into a row, and compareTo sorts rows newest first.
 */
package se.elvavia.android.database;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Part;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.util.Date;
import java.util.List;

import se.elvavia.android.adapters.EmailsListAdapter;
import se.elvavia.android.helpers.mail.EmailTypeHandler;
import se.elvavia.android.helpers.mail.MessageDetails;

public class EmailBinding extends SugarRecord implements Comparable<EmailBinding> {

    /**
     * Persisted columns; the three flag fields hold 1 for set and 0 for clear, as
     * fromMessageDetails writes them.
     */
    String remoteId;
    String emailTypeName;
    String folderName;
    int folderTypeValue;
    boolean hasAttachments;
    String fromEmail;
    String fromName;
    String imgUri;
    String replyTo;
    String toEmail;
    String toName;
    String subject;
    String bodyText;
    Date messageDate;
    int flagRead;
    int flagAnswered;
    int flagForwarded;
    /**
     * Not stored; both constructors create a new ModelEmailListItem(false), so rows that Sugar
     * loads through the no-argument constructor also have one.
     */
    @Ignore public EmailsListAdapter.ModelEmailListItem model;
    @Ignore List<Part> attachments;
    @Ignore Message rawMessage;

    public EmailBinding() {
        this.model = new EmailsListAdapter.ModelEmailListItem(false);
    }

    public EmailBinding(String remoteId, String emailTypeName, String folderName, int folderTypeValue, String fromEmail, String fromName, String imgUri, String replyTo, String toEmail, String toName, String subject, String bodyText, boolean hasAttachments, Date messageDate, int flagRead, int flagAnswered, int flagForwarded) {
        this.remoteId = remoteId;
        this.emailTypeName = emailTypeName;
        this.folderName = folderName;
        this.folderTypeValue = folderTypeValue;
        this.fromEmail = fromEmail;
        this.imgUri = imgUri;
        this.fromName = fromName;
        this.replyTo = replyTo;
        this.toEmail = toEmail;
        this.toName = toName;
        this.subject = subject;
        this.bodyText = bodyText;
        this.hasAttachments = hasAttachments;
        this.messageDate = messageDate;
        this.flagRead = flagRead;
        this.flagAnswered = flagAnswered;
        this.flagForwarded = flagForwarded;

        this.model = new EmailsListAdapter.ModelEmailListItem(false);
    }

    /**
     * Only rows with a message_date count, so a row whose date is null is reported as not added;
     * the int folder value is appended to an empty string because Sugar binds its where arguments
     * as strings.
     */
    public static boolean isAddedEmail(EmailTypeHandler.FOLDER_TYPE ft, String remoteId) {
        List<EmailBinding> emailBindingList = find(EmailBinding.class, "folder_type_value = ? AND remote_id = ? AND message_date NOT NULL", ft.getValue() + "", remoteId);
        return emailBindingList != null && emailBindingList.size() != 0;
    }

    /**
     * As above within one account's mail: remote ids are server UIDs, which two accounts can share.
     */
    public static boolean isAddedEmail(EmailTypeHandler.FOLDER_TYPE ft, String emailTypeName, String remoteId) {
        List<EmailBinding> emailBindingList = find(EmailBinding.class, "folder_type_value = ? AND email_type_name = ? AND remote_id = ? AND message_date NOT NULL", ft.getValue() + "", emailTypeName, remoteId);
        return emailBindingList != null && emailBindingList.size() != 0;
    }

    /**
     * Matches rows of every emailTypeName for this folder type, and only those with a
     * message_date.
     */
    public static List<EmailBinding> getEmailsFilterByFolderType(EmailTypeHandler.FOLDER_TYPE folderType) {
        return find(EmailBinding.class,
                "folder_type_value = ? AND message_date NOT NULL",
                folderType.getValue() + "");
    }

    public static List<EmailBinding> getEmailsFilterByFolderTypeAndEmailType(EmailTypeHandler.FOLDER_TYPE folderType, String emailTypeName) {
        return find(EmailBinding.class,
                "folder_type_value = ? AND email_type_name = ? AND message_date NOT NULL",
                folderType.getValue() + "",
                emailTypeName);
    }

    /**
     * Loads the matching rows and returns their size, giving 0 when find returns null.
     */
    public static int getEmailsCountFilterByFolderTypeAndEmailType(EmailTypeHandler.FOLDER_TYPE folderType, String emailTypeName) {
        List<EmailBinding> list = find(EmailBinding.class, "folder_type_value = ? AND email_type_name = ? AND message_date NOT NULL", folderType.getValue() + "", emailTypeName);
        return list != null ? list.size() : 0;
    }

    /**
     * FOLDER_TYPE_INBOX_OUTBOX stands for both folders here: its branch deletes this
     * emailTypeName's inbox and outbox rows rather than rows carrying its own value, while any
     * other folder type deletes exactly its own rows.
     */
    public static void deleteByEmailType(String emailTypeName, EmailTypeHandler.FOLDER_TYPE folderType) {

        if (folderType != EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX_OUTBOX) {
            EmailBinding.deleteAll(EmailBinding.class, "email_type_name = ? AND folder_type_value = ?",
                    emailTypeName,
                    folderType.getValue() + "");
        }
        else {
            EmailBinding.deleteAll(EmailBinding.class, "email_type_name = ? AND (folder_type_value = ? OR folder_type_value = ?)",
                    emailTypeName,
                    EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX.getValue() + "",
                    EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX.getValue() + "");
        }
    }

    /**
     * id is the primary key Sugar assigns on save, not the remoteId from the server.
     */
    public static void deleteById(long id) {
        EmailBinding.deleteAll(EmailBinding.class, "id = ?",id + "");
    }

    /**
     * remoteId takes the message's id; replyTo, toEmail and toName stay null, and each boolean
     * flag becomes 1 or 0. The row is only built here; it reaches the table once save is called.
     */
    public static EmailBinding fromMessageDetails(MessageDetails messageDetails) {

        return new EmailBinding(
                messageDetails.getId(),
                messageDetails.getEmailType(),
                messageDetails.getFolderName(),
                messageDetails.getFolderTypeValue(),
                messageDetails.getFromEmail(),
                messageDetails.getFromName(),
                messageDetails.getImgUri(),
                null,
                null,
                null,
                messageDetails.getSubject(),
                messageDetails.getBodyText(),
                messageDetails.isHasAttachments(),
                messageDetails.getDate(),
                messageDetails.isRead() ? 1 : 0,
                messageDetails.isAnswered() ? 1 : 0,
                messageDetails.isForwarded() ? 1 : 0);
    }

    public String getFolderName() {
        return folderName;
    }

    public String getEmailTypeName() {
        return emailTypeName;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public int getFolderTypeValue() {
        return folderTypeValue;
    }

    public boolean isHasAttachments() {
        return hasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        this.hasAttachments = hasAttachments;
    }

    public String getFromEmail() {
        return fromEmail;
    }

    public String getFromName() {
        return fromName;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String getToEmail() {
        return toEmail;
    }

    public String getToName() {
        return toName;
    }

    public String getSubject() {
        return subject;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public Date getMessageDate() {
        return messageDate;
    }

    public EmailsListAdapter.ModelEmailListItem getModel() {
        return model;
    }

    public void setModel(EmailsListAdapter.ModelEmailListItem model) {
        this.model = model;
    }

    public int getFlagRead() {
        return flagRead;
    }

    public void setFlagRead(int flagRead) {
        this.flagRead = flagRead;
    }

    public int getFlagAnswered() {
        return flagAnswered;
    }

    public void setFlagAnswered(int flagAnswered) {
        this.flagAnswered = flagAnswered;
    }

    public int getFlagForwarded() {
        return flagForwarded;
    }

    public void setFlagForwarded(int flagForwarded) {
        this.flagForwarded = flagForwarded;
    }

    public List<Part> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Part> attachments) {
        this.attachments = attachments;
    }

    public Message getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(Message rawMessage) {
        this.rawMessage = rawMessage;
    }

    public String getImgUri() {
        return imgUri;
    }

    public void setImgUri(String imgUri) {
        this.imgUri = imgUri;
    }

    /**
     * The argument's date is compared against this one, reversing natural order, so a later
     * messageDate sorts ahead of an earlier one.
     */
    @Override
    public int compareTo(EmailBinding another) {
        return another.messageDate.compareTo(messageDate);
    }

    @Override
    public String toString() {
        return this.emailTypeName + " " + this.remoteId + " " + this.folderTypeValue + " " + this.folderName + " " + this.fromEmail + " " + subject;
    }
}
