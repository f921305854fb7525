/*
 * Holds one fetched message for display in the email list: header fields, body text,
 * read/answered/forwarded flags, attachments and a per-message list-item model. The constructor
 * sets most fields, while attachments and hasAttachments are set separately and are not tied to
 * each other. Sorting a list of these puts the newest message first, because compareTo compares
 * the other message's date against this one.
 */
package se.elvavia.android.helpers.mail;

import com.fsck.k9.mail.Part;

import java.util.Date;
import java.util.List;

import se.elvavia.android.adapters.EmailsListAdapter;

public class MessageDetails implements Comparable<MessageDetails>{

     private String id;
     private String emailType;
     private String folderName;
     /**
      * Has a getter but no setter, so it is fixed at construction.
      */
     private int folderTypeValue;

     private String subject;
     private Date date;
     private String bodyText;
     private String fromEmail;
     private String fromName;
     private String imgUri;

     private boolean hasAttachments;
     /**
      * Package-private and null until setAttachments is called. hasAttachments is a separate flag
      * and is not derived from this list.
      */
     List<Part> attachments;
     private boolean isRead, isAnswered, isForwarded;

     // Returned by toString()
     private String content;

     /**
      * Each message gets its own model instance. It is public and mutable, so callers update it in
      * place.
      */
     public EmailsListAdapter.ModelEmailListItem model;

     public MessageDetails(String id, String emailType, String folderName, int folderTypeValue, String subject, Date date, String bodyText, String fromEmail, String fromName, String imgUri, boolean isRead, boolean isAnswered, boolean isForwarded) {
          this.id = id;
          this.emailType = emailType;
          this.folderName = folderName;
          this.folderTypeValue = folderTypeValue;
          this.subject = subject;
          this.date = date;
          this.bodyText = bodyText;
          this.fromEmail = fromEmail;
          this.fromName = fromName;
          this.imgUri = imgUri;
          this.isRead = isRead;
          this.isAnswered = isAnswered;
          this.isForwarded = isForwarded;

          // Created here, so model is non-null for every constructed message.
          model = new EmailsListAdapter.ModelEmailListItem(false);
     }

     public String getEmailType() {
          return emailType;
     }

     public void setEmailType(String emailType) {
          this.emailType = emailType;
     }

     public String getFolderName() {
          return folderName;
     }

     public void setFolderName(String folderName) {
          this.folderName = folderName;
     }

     public String getSubject() {
          return subject;
     }

     public void setSubject(String subject) {
          this.subject = subject;
     }

     public Date getDate() {
          return date;
     }

     public void setDate(Date date) {
          this.date = date;
     }

     public String getBodyText() {
          return bodyText;
     }

     public void setBodyText(String bodyText) {
          this.bodyText = bodyText;
     }

     public String getFromEmail() {
          return fromEmail;
     }

     /**
      * Sets only the address; the display name is set through setFromName.
      */
     public void setFrom(String fromEmail) {
          this.fromEmail = fromEmail;
     }

     public String getFromName() {
          return fromName;
     }

     public String getImgUri() {
          return imgUri;
     }

     public void setImgUri(String imgUri) {
          this.imgUri = imgUri;
     }

     public void setFromName(String fromName) {
          this.fromName = fromName;
     }

     public int getFolderTypeValue() {
          return folderTypeValue;
     }

     public String getId() {
          return id;
     }

     public void setId(String id) {
          this.id = id;
     }

     public void setHasAttachments(boolean hasAttachments) {
          this.hasAttachments = hasAttachments;
     }

     public boolean isHasAttachments() {
          return hasAttachments;
     }

     public List<Part> getAttachments() {
          return attachments;
     }

     public void setAttachments(List<Part> attachments) {
          this.attachments = attachments;
     }

     public boolean isRead() {
          return isRead;
     }

     public void setIsRead(boolean isRead) {
          this.isRead = isRead;
     }

     public boolean isAnswered() {
          return isAnswered;
     }

     public void setIsAnswered(boolean isAnswered) {
          this.isAnswered = isAnswered;
     }

     public boolean isForwarded() {
          return isForwarded;
     }

     public void setIsForwarded(boolean isForwarded) {
          this.isForwarded = isForwarded;
     }

     @Override
     public String toString() {
          return content;
     }

     /**
      * The order is reversed on purpose: with this at 10:00 and another at 09:00,
      * 09:00.compareTo(10:00) is negative, so this sorts before another and lists come out newest
      * first. A null date on either side throws NullPointerException.
      */
     @Override
     public int compareTo(MessageDetails another) {
          return another.getDate().compareTo(this.date);
     }
}
