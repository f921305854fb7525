/*
 * Routes per-folder open/closed flags to the preference store of the account type. Gmail, Outlook
 * and Exchange each have their own preferences class, which is created fresh on every call. A type
 * matching none of the three, such as "imap", is ignored on write.
 */
package se.elvavia.android.helpers.mail;

import android.content.Context;

import se.elvavia.android.helpers.mail.xoauth.ExchangeAuthPreferences;
import se.elvavia.android.helpers.mail.xoauth.GmailAuthPreferences;
import se.elvavia.android.helpers.mail.xoauth.OutlookAuthPreferences;

public class EmailFolderHandler {

     /**
      * Types are matched case-insensitively through EmailTypeChecker, and a null emailType throws
      * NullPointerException there. Checks run in the order Gmail, Outlook, Exchange, and the first
      * match wins.
      */
     public static void setFolderTypeStatusEmailFolderHandler( Context context, String emailType, EmailTypeHandler.FOLDER_TYPE folderType, boolean open) {
          if (EmailTypeChecker.isGmail(emailType)) {
               GmailAuthPreferences authPreferences = new GmailAuthPreferences(context);
               authPreferences.setFolderTypeStatus(folderType, open);
          } else if (EmailTypeChecker.isOutlook(emailType)) {
               OutlookAuthPreferences authPreferences = new OutlookAuthPreferences(context);
               authPreferences.setFolderTypeStatus(folderType, open);
          } else if (EmailTypeChecker.isExchange(emailType)) {
               ExchangeAuthPreferences authPreferences = new ExchangeAuthPreferences(context);
               authPreferences.setFolderTypeStatus(folderType, open);
          }
     }

     /**
      * Reads back what setFolderTypeStatusEmailFolderHandler stored; false for any other type.
      */
     public static boolean getFolderTypeStatusEmailFolderHandler( Context context, String emailType, EmailTypeHandler.FOLDER_TYPE folderType) {
          if (EmailTypeChecker.isGmail(emailType)) {
               return new GmailAuthPreferences(context).getFolderTypeStatus(folderType);
          } else if (EmailTypeChecker.isOutlook(emailType)) {
               return new OutlookAuthPreferences(context).getFolderTypeStatus(folderType);
          } else if (EmailTypeChecker.isExchange(emailType)) {
               return new ExchangeAuthPreferences(context).getFolderTypeStatus(folderType);
          }
          return false;
     }
}
