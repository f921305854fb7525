/*
 * Tracks whether the user has linked Dropbox and holds a DbxChooser built from the app key
 * resource. The linked state is kept in default SharedPreferences under KEY_USERNAME. logIn writes
 * a title string from resources, logout removes it, and the constructor reads it back, so the flag
 * outlasts the instance.
 */
package se.elvavia.android.helpers.cloudassets;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.chooser.android.DbxChooser;

import se.elvavia.android.R;

public class DropBoxHandler {


    public static final String KEY_USERNAME = "dropbox_username";
    public static final int DBX_CHOOSER_REQUEST = 3001;

    private Context context;

    private DbxChooser mChooser;

    private boolean mLoggedIn;

    public DropBoxHandler(Context context) {
        this.context = context;
        this.setLoggedIn(this.checkIfLinked());

        setup();
    }

    /**
     * Any stored value counts as linked, even an empty string; only an absent key means not
     * linked.
     */
    private boolean checkIfLinked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString(KEY_USERNAME, null);

        return userId != null;
    }

    private void setup() {
        mChooser = new DbxChooser(context.getString(R.string.dropbox_key));
    }

    public DbxChooser getChooser() {
        return mChooser;
    }

    /**
     * The in-memory flag is set before the preference is written, so isLoggedIn is true even while
     * commit runs.
     */
    public void logIn() {
        this.setLoggedIn(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(KEY_USERNAME, context.getString(R.string.default_dropbox_username_title));
        // commit writes synchronously and blocks until the value is on disk.
        edit.commit();
    }

    public void logout() {
        this.setLoggedIn(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(KEY_USERNAME);
        edit.commit();
    }

    // GETTERS & SETTERS
    public void setChooser(DbxChooser mChooser) {
        this.mChooser = mChooser;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean mLoggedIn) {
        this.mLoggedIn = mLoggedIn;
    }
}
