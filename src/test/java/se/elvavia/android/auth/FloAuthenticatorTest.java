/*
 * Checks the account authenticator against the cloud server inherited from CloudTest. Adding an
 * account returns an intent for the sign-in activity. Asking for a token signs in with the
 * password stored on the system account, and a refused password turns into an intent that asks the
 * user again. The blocking sign-up API registers a user, creates their Firebase record and rejects
 * a second registration of the same email.
 */
package se.elvavia.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The system's Flo account: added through the landing screen, tokens from a sign-in. */
public class FloAuthenticatorTest extends CloudTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private final FloAuthenticator mAuthenticator = new FloAuthenticator(mApp);

    @Test
    public void addAccountOpensTheLandingScreen() {
        // Binding the service must give a binder. addAccount is then called directly with only the
        // account type.
        assertNotNull(Robolectric.buildService(FloAuthenticatorService.class).create().get().onBind(new Intent()));
        Intent intent = mAuthenticator.addAccount(null, AccountGeneral.ACCOUNT_TYPE, null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        assertEquals(FloAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void getAuthTokenSignsInWithTheAccountsPassword() {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        Account account = new Account(EMAIL, AccountGeneral.ACCOUNT_TYPE);
        AccountManager.get(mApp).addAccountExplicitly(account, PASSWORD, null);
        // The stored password matches the server's user, so the bundle carries a token the server
        // still accepts.
        Bundle result = mAuthenticator.getAuthToken(null, account, AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS, null);
        assertTrue(server.isTokenValid(result.getString(AccountManager.KEY_AUTHTOKEN)));
        assertEquals(AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS_LABEL,
                mAuthenticator.getAuthTokenLabel(AccountGeneral.AUTHTOKEN_TYPE_FULL_ACCESS));
    }

    @Test
    public void aRefusedSignInAsksTheUserAgain() {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        Account account = new Account(EMAIL, AccountGeneral.ACCOUNT_TYPE);
        // The account holds a password the server refuses, so the result has no token but an
        // intent to sign in again.
        AccountManager.get(mApp).addAccountExplicitly(account, "wrong", null);
        Bundle result = mAuthenticator.getAuthToken(null, account, AccountGeneral.AUTHTOKEN_TYPE_READ_ONLY, null);
        assertNotNull(result.getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void theBlockingApiSignsUpAndFetchesTheFirebaseCredentials() throws Exception {
        Bundle user = AccountGeneral.sServerAuthenticate.userSignUp("Ada", "Lovelace", EMAIL, PASSWORD, null);
        // The sign-up bundle's user_url feeds firebaseSignup, and the uid it returns keys the
        // user's record in the database.
        Bundle firebase = AccountGeneral.sServerAuthenticate.firebaseSignup(user.getString("user_url"));
        assertEquals("Ada", ((Map<?, ?>) read("users/" + firebase.getString("firebase_uid"))).get("firstname"));
        try {
            // Registering the same email again must throw, with the server's error name at the end
            // of the message.
            AccountGeneral.sServerAuthenticate.userSignUp("Ada", "Lovelace", EMAIL, PASSWORD, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("EMAIL_ALREADY_REGISTERED"));
        }
    }
}
