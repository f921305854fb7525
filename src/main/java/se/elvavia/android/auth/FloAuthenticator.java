/*
 * Answers the AccountManager for the Flo account type. Adding an account, and any token request it
 * cannot fulfil, return an intent for FloAuthenticatorActivity that carries the caller's response.
 * getAuthToken first takes the token the AccountManager has stored, then tries a server sign-in
 * with the stored password, and falls back to that intent when both give nothing. The remaining
 * calls answer with fixed results.
 */
package se.elvavia.android.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * The Flo account (type {@link AccountGeneral#ACCOUNT_TYPE}) in the system's accounts, bound through
 * FloAuthenticatorService. Adding an account opens the landing screen; a token is the stored one, else a
 * new sign-in with the account's e-mail and password.
 */
public class FloAuthenticator extends AbstractAccountAuthenticator {
    public static final String TAG = FloAuthenticator.class.getSimpleName();

    private final Context mContext;

    public FloAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The account type, token type, features and options are ignored; every add goes to the
        // landing screen.
        return signInIntent(response);
    }

    /** Runs on a binder thread, so the blocking sign-in of sServerAuthenticate may run here. */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager manager = AccountManager.get(mContext);
        // peekAuthToken returns only the cached token and does not call back into this
        // authenticator.
        String token = manager.peekAuthToken(account, authTokenType);
        String password = manager.getPassword(account);
        // With no stored password there is nothing to sign in with, so an empty token goes
        // straight to the sign-in intent.
        if (TextUtils.isEmpty(token) && password != null) {
            try {
                token = AccountGeneral.sServerAuthenticate.userSignIn(account.name, password, authTokenType).getString("token");
            } catch (Exception e) {
                // A failed sign-in is only logged; the token stays empty and the intent below is
                // returned.
                Log.w(TAG, "Sign-in for a token failed: " + e.getMessage());
            }
        }
        if (TextUtils.isEmpty(token)) {
            return signInIntent(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // Known token types get their label; any other type gets null.
        if (AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS.equals(authTokenType)) {
            return AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL;
        }
        if (AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY.equals(authTokenType)) {
            return AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY_LABEL;
        }
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Reports false for every requested feature list.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    /** The landing screen, which hands its result to the response when a sign-in succeeds. */
    private Bundle signInIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, FloAuthenticatorActivity.class);
        // FloAuthenticatorActivity.openFloActivity reads this response back and calls onResult
        // with the new token.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }
}
