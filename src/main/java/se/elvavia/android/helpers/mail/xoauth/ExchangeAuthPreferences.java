package se.elvavia.android.helpers.mail.xoauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import se.elvavia.android.helpers.mail.EmailTypeHandler;

/**
 * Exchange folder selections share the default shared preferences with the Gmail and Outlook
 * classes. The "exchange_" key prefix keeps them apart.
 */
public class ExchangeAuthPreferences {
    /**
     * KEY when storing if the inbox folder is selected
     */
    public static final String KEY_INBOX_FOLDER = "exchange_inbox_folder";
    /**
     * KEY when storing if the outgoing folder is selected
     */
    public static final String KEY_OUTBOX_FOLDER = "exchange_outbox_folder";

    private SharedPreferences preferences;

    public ExchangeAuthPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores which folder a user has selected in the options dialog
     *
     * @param folderType {@link se.elvavia.android.helpers.mail.EmailTypeHandler.FOLDER_TYPE } The type of the folder to store
     * @param selected True if the folder should be selected otherwise false
     */
    public void setFolderTypeStatus(EmailTypeHandler.FOLDER_TYPE folderType, boolean selected) {
        SharedPreferences.Editor editor = this.preferences.edit();

        // Only inbox and outbox are stored. Any other folder type leaves the editor empty, so the
        // commit changes nothing.
        if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX) {
            editor.putBoolean(KEY_INBOX_FOLDER, selected);
        } else if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX) {
            editor.putBoolean(KEY_OUTBOX_FOLDER, selected);
        }

        // commit writes synchronously and returns a success flag, which is ignored here.
        editor.commit();
    }

    /**
     * Returns the status on a folder type selected earlier by the user
     *
     * @param folderType {@link se.elvavia.android.helpers.mail.EmailTypeHandler.FOLDER_TYPE } The folder to be checked
     *
     * @return True if the folder is selected otherwise false
     */
    public boolean getFolderTypeStatus(EmailTypeHandler.FOLDER_TYPE folderType) {
        // Keys never written, and folder types other than inbox and outbox, read as false.
        boolean status = false;

        if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX) {
            status = preferences.getBoolean(KEY_INBOX_FOLDER, false);
        } else if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX) {
            status = preferences.getBoolean(KEY_OUTBOX_FOLDER, false);
        }

        return status;
    }
}
