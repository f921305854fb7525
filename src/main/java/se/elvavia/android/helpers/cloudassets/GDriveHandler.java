/*
 * Manages one GoogleApiClient for Drive and Google+ and remembers whether the user is linked. The
 * constructor reads the linked flag from default SharedPreferences and builds the client. logIn
 * connects; on success onConnected stores the account name under KEY_USERNAME, sets the flag and
 * notifies the listener. A failed connection starts the offered resolution or shows a Play
 * services error dialog. logOut clears the flag, the default account and the stored name.
 */
package se.elvavia.android.helpers.cloudassets;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.plus.Plus;

public class GDriveHandler implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * The resolution activity is started with this code, which differs from REQUEST_CODE_OPENER so
     * the Activity can tell the two results apart.
     */
    public static final int RESOLVE_CONNECTION_REQUEST_CODE = 2002;
    public static final int REQUEST_CODE_OPENER = 2001;
    public static final String KEY_USERNAME = "gdrive_username";

    public static final String TAG = GDriveHandler.class.getSimpleName();

    private Context context;
    private GoogleApiClient mGoogleApiClient;

    private boolean mLoggedIn;

    private GDriveHandlerListener listener;

    public GDriveHandler(Context context) {
        this.context = context;
        this.setLoggedIn(this.checkIfLinked());

        setup();
    }

    /**
     * Linked means the key is present; the account name stored in onConnectedUser is what normally
     * fills it.
     */
    private boolean checkIfLinked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = prefs.getString(KEY_USERNAME, null);

        return userId != null;
    }

    /**
     * Plus.API is needed by Plus.AccountApi.getAccountName in onConnectedUser. Drive.SCOPE_FILE
     * limits access to files the app opens or creates.
     */
    private void setup() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addApi(Plus.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * When already connected, reconnect runs a new connection cycle, so onConnected fires again
     * and the account name is stored afresh.
     */
    public void logIn() {
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.reconnect();
        } else {
            mGoogleApiClient.connect();
        }
    }

    /**
     * clearDefaultAccountAndReconnect is called only while connected. The disconnect that follows
     * leaves the client disconnected rather than reconnecting.
     */
    public void logOut() {
        this.setLoggedIn(false);

        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.clearDefaultAccountAndReconnect();
        }

        mGoogleApiClient.disconnect();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.remove(KEY_USERNAME);
        edit.commit();
    }

    /**
     * The context must be an Activity or the cast throws ClassCastException. The picked file comes
     * back to that Activity's result handler under REQUEST_CODE_OPENER.
     */
    public void showChooserActivity() {
        IntentSender intentSender = Drive.DriveApi
                .newOpenFileActivityBuilder()
                .build(mGoogleApiClient);
        try {
            ((Activity) context).startIntentSenderForResult(
                    intentSender, REQUEST_CODE_OPENER, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Log.d(TAG, "Unable to open intent", e);
        }
    }


    public GoogleApiClient getGoogleApiClient() {
        return mGoogleApiClient;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void setLoggedIn(boolean mLoggedIn) {
        this.mLoggedIn = mLoggedIn;
    }

    public void completeAuthentication() {
    }

    /**
     * Reports the live connection, unlike isLoggedIn, which reports the stored flag.
     */
    public boolean isAuthenticated() {
        return mGoogleApiClient.isConnected();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        onConnectedUser();
    }

    private void onConnectedUser() {
        this.setLoggedIn(true);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        // The stored value is the Google account name, so a later checkIfLinked finds it and
        // starts as linked.
        String userId = Plus.AccountApi.getAccountName(mGoogleApiClient);

        edit.putString(KEY_USERNAME, userId);
        edit.commit();

        // The listener is optional; without one the connection is recorded but nobody is told.
        if (listener != null) {
            listener.onGDriveConnected();
        }
    }


    /**
     * Unlike logIn, this always calls connect and never reconnects an existing connection.
     */
    public void onSelectedAccount() {
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed " + connectionResult.toString());

        // With a resolution, the user is sent to resolve it and the result returns under
        // RESOLVE_CONNECTION_REQUEST_CODE. Without one, an error dialog with request code 0 is
        // shown. Both paths cast the context to Activity.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(((Activity) context), RESOLVE_CONNECTION_REQUEST_CODE);
                Log.d(TAG, "hasResolution ");
            } catch (IntentSender.SendIntentException e) {
                Log.d(TAG, "SendIntentException " + e);
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), ((Activity) context), 0).show();
        }

    }

    public GDriveHandlerListener getListener() {
        return listener;
    }

    public void setListener(GDriveHandlerListener listener) {
        this.listener = listener;
    }

    public interface GDriveHandlerListener {
        public void onGDriveConnected();
    }
}
