package se.elvavia.android.helpers.mail.xoauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import se.elvavia.android.helpers.mail.EmailSettings;

/**
 * Class to handle the Gmail XOAUTH2, login etc
 */
public class GMailXOAUTH2Handler {
    public static final String TAG = GMailXOAUTH2Handler.class.getSimpleName();


    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
     * differ from each other and from other codes used by the hosting activity.
     */
    public static final int ACCOUNT_CODE = 1601;
    public static final int AUTHORIZATION_CODE = 1993;

    /**
     * How long should we wait before we make a new login?
     * Currently it is set to 5 minutes.
     */
    private static final int RECONNECT_TIME = 5 * 60000;

    /**
     * Prefixed with "oauth2:" in requestToken to form the auth token type passed to
     * AccountManager.
     */
    private final String SCOPE = "https://mail.google.com/";
    private AccountManager accountManager;
    private Context context;
    private boolean mLoggedIn;

    /***
     * Syftar på det sparade kontot
     */
    private GmailAuthPreferences gmailAuthPreferences;


    public GMailXOAUTH2Handler(Context aContext) {
        context = aContext;
        accountManager = AccountManager.get(context);
        // We will store the information in the preferences.
        gmailAuthPreferences = new GmailAuthPreferences(context);
        // Logged-in state is seeded from EmailSettings for "gmail", not from whether a token is
        // stored.
        setLoggedIn(EmailSettings.isConnectedEmailType(context, "gmail"));
    }

    /**
     * Will pick a new account.
     */
    private void chooseAccount() {
        //TODO Varför finns den här metoden?
        // Use trick that we know what type of account we are connecting to.
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[]{
                        "com.google"
                }, true, null, null, null, null);

        // The context must be an Activity; any other context fails this cast with
        // ClassCastException.
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, ACCOUNT_CODE);
    }

    /**
     * Will return true if the token needs to be reconnected.
     * This will happen when the token is empty or older than the reconnect time.
     *
     * @return True if we need to get a new token.
     */
    public boolean needsReconnection() {
        // A missing token, or a last update more than 300000 ms (5 minutes) ago, requires a new
        // token. A timestamp never stored reads as 0, so the elapsed time is huge and reconnection
        // is forced.
        if (gmailAuthPreferences.getToken() == null || updateTimePassed() > RECONNECT_TIME) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Will return the time that has passed since we last reconnected.
     *
     * @return
     */
    private long updateTimePassed() {
        Date now = new Date();
        // Example: last update 1000000, now 1400000 gives 400000 ms, which exceeds 300000, so
        // needsReconnection returns true.
        return now.getTime() - gmailAuthPreferences.getLastUpdate();
    }

    /**
     * Will request the token from the system.
     */
    private void requestToken() {
        Account metaAccount = null;
        String username = gmailAuthPreferences.getUsername();
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (account.name.equals(username)) {
                metaAccount = account;
                break;
            }
        }
        // No device account matches the stored username (the account left the device, or Gmail
        // was signed out meanwhile): there is no token to renew, and getAuthToken would throw.
        if (metaAccount == null) return;
        accountManager.getAuthToken(metaAccount, "oauth2:" + SCOPE, null,
                (Activity) context, new OnTokenAcquired(), null);
    }

    /**
     * Will invalidate the current token.
     */
    private void invalidateToken() {
        AccountManager accountManager = AccountManager.get(context);
        // Invalidating the cached token first makes the next getAuthToken fetch a fresh one
        // instead of returning the same value.
        accountManager.invalidateAuthToken("com.google", gmailAuthPreferences.getToken());

        // Storing null also refreshes the last-update timestamp.
        gmailAuthPreferences.setToken(null);
    }

    public void logIn() {
        chooseAccount();
    }

    public void logOut() {
        setLoggedIn(false);
        invalidateToken();
    }

    /**
     * Call for reconnecting.
     */
    public void reConnect() {
        // Invalidate before requesting, otherwise AccountManager may hand back the same cached
        // token.
        invalidateToken();
        requestToken();
    }

    /**
     * Returns the logged in status of the account.
     *
     * @return
     */
    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /**
     * Sets the logged in status of the account.
     *
     * @param isLoggedIn
     */
    public void setLoggedIn(boolean isLoggedIn) {
        this.mLoggedIn = isLoggedIn;
    }

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            Bundle bundle;
            try {
                bundle = result.getResult();
                Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
                // When the user must grant access, the result carries an intent instead of a
                // token. Once the user grants it there, onActivityResult requests the token again.
                if (launch != null) {

                    Activity activity = (Activity) context;
                    activity.startActivityForResult(launch, AUTHORIZATION_CODE);
                } else {
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // The token is stored locally, which also updates the timestamp, before
                    // EmailSettings is updated.
                    setLoggedIn(true);
                    gmailAuthPreferences.setToken(token);
                    EmailSettings.updateToken(context, "gmail", token);
                }
            } catch (Exception e) {
                // Cancellation, authentication and IO failures are only printed; the stored token
                // and login state stay as they were.
                e.printStackTrace();
            }
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a granted consent retries the request; a cancelled one asks for no token again.
        if (requestCode == AUTHORIZATION_CODE && resultCode == Activity.RESULT_OK) {
            requestToken();
        } else if (requestCode == ACCOUNT_CODE && data != null) {
            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

            gmailAuthPreferences.setUsername(accountName);

            // Try to remove current token.
            invalidateToken();

            // Request connection.
            requestToken();
        }
    }
}
