/*
 * Tracks whether OneDrive is linked and supplies file pickers. The linked flag lives in default
 * SharedPreferences under KEY_USERNAME. logIn stores a title string from resources, logOut removes
 * it, and the constructor reads it back. Every picker comes from Picker.createPicker with
 * ONEDRIVE_APP_ID: one is held by the instance, and the static helpers make new ones.
 */
package se.elvavia.android.helpers.cloudassets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.microsoft.onedrivesdk.picker.IPicker;
import com.microsoft.onedrivesdk.picker.IPickerResult;
import com.microsoft.onedrivesdk.picker.Picker;

import se.elvavia.android.R;

public class OneDriveHandler {

    public static final String TAG = OneDriveHandler.class.getSimpleName();
    public static final String KEY_USERNAME = "onedrive_username";

    /**
     * getPickerResult is given this code, so the picker must be started with the same code for its
     * reply to be recognised.
     */
    public static final int PICK_FILE_REQUEST_CODE = 0xf0f0;
    private static final String ONEDRIVE_APP_ID = "YOUR_ONEDRIVE_APP_ID";

    private Context context;
    private IPicker mPicker;
    private boolean mLoggedIn;

    public OneDriveHandler(Context context) {
        this.context = context;
        this.setLoggedIn(this.checkIfLinked());

        this.setup();
    }

    /**
     * Any stored value counts as linked; only an absent key means not linked.
     */
    private boolean checkIfLinked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString(KEY_USERNAME, null);

        return userId != null;
    }


    private void setup() {
        this.mPicker = Picker.createPicker(ONEDRIVE_APP_ID);
    }

    public static IPicker createPicker() {
        return Picker.createPicker(ONEDRIVE_APP_ID);
    }

    /**
     * Static, so a result handler can decode the picker's reply without a handler instance. A new
     * picker is created for each call.
     */
    public static IPickerResult getPickerResult(int resultCode, Intent data) {
        return createPicker().getPickerResult(PICK_FILE_REQUEST_CODE, resultCode, data);
    }

    /**
     * Sets the flag and stores a resource title rather than an account name. No OneDrive call is
     * made here.
     */
    public  void logIn() {
        this.setLoggedIn(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString(KEY_USERNAME, context.getString(R.string.default_onedrive_username_title));
        edit.commit();
    }

    public  void logOut() {
        this.setLoggedIn(false);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(KEY_USERNAME);
        edit.commit();
    }


    // GETTERS & SETTERS
    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean mLoggedIn) {
        this.mLoggedIn = mLoggedIn;
    }


    public IPicker getPicker() {
        return mPicker;
    }

    /**
     * Replaces the picker built in setup, and getPicker then returns the replacement.
     */
    public void setPicker(IPicker mPicker) {
        this.mPicker = mPicker;
    }
}
