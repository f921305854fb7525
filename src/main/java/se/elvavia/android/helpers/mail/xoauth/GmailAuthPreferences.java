package se.elvavia.android.helpers.mail.xoauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

import se.elvavia.android.helpers.mail.EmailTypeHandler;

/**
 * Stores the preferences for the Gmail user.
 */
public class GmailAuthPreferences {
    /** The TAG to identify yourself. */
    public static final String TAG = GmailAuthPreferences.class.getSimpleName();
    /** KEY to store the gmail_username. */
    public static final String KEY_USERNAME = "gmail_username";
    /** KEY to store the gmail_token.*/
    public static final String KEY_TOKEN = "gmail_token";

    /**
     * KEY to store the timestamp of the last token update
     */
    public static final String KEY_LAST_UPDATE = "gmail_last_update";

    /**
     * KEY when storing if the inbox folder is selected
     */
    public static final String KEY_INBOX_FOLDER = "gmail_inbox_folder";
    /**
     * KEY when storing if the outgoing folder is selected
     */
    public static final String KEY_OUTBOX_FOLDER = "gmail_outbox_folder";

    /**
     * Gmail keys share the default shared preferences with the Outlook and Exchange classes; the
     * "gmail_" prefix keeps them apart.
     */
    private SharedPreferences preferences;

    public GmailAuthPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Clear all information around GMail.
     */
    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();
        // Only username and token are removed; the last-update timestamp and folder selections
        // remain.
        editor.remove(KEY_USERNAME);
        editor.remove(KEY_TOKEN);
        editor.commit();
    }

    public void setUsername(String username) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_USERNAME, username);
        editor.commit();
    }

    public void setToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null token removes the key, so getToken and checkIfLinked then see no token.
        editor.putString(KEY_TOKEN, token);

        Date now = new Date();
        // Milliseconds since the epoch, written in the same commit as the token. It is refreshed
        // even when the token is cleared, which restarts the 5-minute reconnect window.
        editor.putLong(KEY_LAST_UPDATE, now.getTime());

        // commit writes to disk before returning. Listeners on the default preferences are
        // notified for each changed key.
        editor.commit();
    }

    /**
     * Stores which folder a user has selected in the options dialog
     *
     * @param folderType {@link se.elvavia.android.helpers.mail.EmailTypeHandler.FOLDER_TYPE } The type of the folder to store
     * @param selected True if the folder should be selected otherwise false
     */
    public void setFolderTypeStatus(EmailTypeHandler.FOLDER_TYPE folderType, boolean selected) {
        SharedPreferences.Editor editor = this.preferences.edit();

        if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_INBOX) {
            // Folder types other than inbox and outbox are not stored.
            editor.putBoolean(KEY_INBOX_FOLDER, selected);
        } else if (folderType == EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX) {
            editor.putBoolean(KEY_OUTBOX_FOLDER, selected);
        }

        editor.commit();
    }

    public long getLastUpdate() {
        // Returns 0 when never stored, which makes the elapsed time in GMailXOAUTH2Handler large
        // enough to force a reconnection.
        return preferences.getLong(KEY_LAST_UPDATE, 0);
    }

    public String getUsername() {
        return preferences.getString(KEY_USERNAME, null);
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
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

    /**
     * Check if the account is linked.
     *
     * @return
     */
    public boolean checkIfLinked() {
        String token = preferences.getString(KEY_TOKEN, null);
        // Linked means a token is stored; the username is not checked.
        return token != null;
    }
}
