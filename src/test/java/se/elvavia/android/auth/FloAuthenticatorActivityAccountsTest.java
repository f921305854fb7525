/*
 * Runs the landing screen's account flows against the cloud server that CloudTest starts before
 * each test. The flows are sign-up and sign-in forms opened from landing buttons, filled and
 * submitted, forgot password, and Facebook sign-in and sign-up. Success tests check the user node
 * in the database, the stored tokens, the system account and the opening of the main screen. Error
 * tests check that each failure shows its own error toast and leaves the form or buttons usable. A
 * form's result is handed back to the landing screen by hand through its shadow.
 */
package se.elvavia.android.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.facebook.login.LoginManager;
import com.firebase.client.Firebase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import se.elvavia.android.FloUtils;
import se.elvavia.android.R;
import se.elvavia.android.activities.FloActivity;
import se.elvavia.android.activities.StartActivity;
import se.elvavia.android.flocloud.FloError;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs from the landing screen: sign up, sign in, forgot password, Facebook. */
public class FloAuthenticatorActivityAccountsTest extends CloudTest {
    private final Context mApp = RuntimeEnvironment.getApplication();
    private FloAuthenticatorActivity mActivity;
    /** The landing screen's last request to a form. */
    private Intent mRequest;

    @Before
    public void openLandingScreen() {
        mActivity = Robolectric.buildActivity(FloAuthenticatorActivity.class).setup().get();
    }

    @Test
    public void signUpCreatesTheUserAndOpensTheMainScreen() throws Exception {
        // Waiting for the form to finish means the cloud has accepted the new user.
        SignInActivity form = submit(R.id.auth_register, "Ada", "Lovelace", EMAIL, PASSWORD);
        waitUntil(form::isFinishing);
        // The user node is read under the Firebase uid the app stored. A new user is stored as not
        // verified.
        Map<?, ?> node = (Map<?, ?>) read("users/" + FloUtils.Firebase.getUserId(mApp));
        assertEquals("Lovelace", node.get("surname"));
        assertEquals(false, node.get("verified"));
        assertNotNull(FloUtils.FloCloud.getUserId(mApp));
        assertMainScreenWithAccount(form, EMAIL);
        // The password is kept on the system account whose name is the e-mail.
        assertEquals(PASSWORD, AccountManager.get(mApp).getPassword(new Account(EMAIL, AccountGeneral.ACCOUNT_TYPE)));
    }

    @Test
    public void signUpErrorsAreToldAndTheFormStaysUsable() throws Exception {
        // The user is added beforehand so the first sign-up hits an e-mail that is already
        // registered.
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        // Each submit builds a new form on the same landing screen. assertErrorToast clears the
        // toasts, so each refusal is checked against a fresh toast.
        assertRefused(submit(R.id.auth_register, "Ada", "Lovelace", EMAIL, "other"), FloError.EMAIL_ALREADY_REGISTERED);
        assertRefused(submit(R.id.auth_register, "Ada", "Lovelace", "ada.example.com", PASSWORD), FloError.INVALID_EMAIL);
        assertRefused(submit(R.id.auth_register, "Ada", "Lovelace", "", PASSWORD), FloError.EMPTY_EMAIL);
        // A missing first name is reported with a plain string resource, not with a FloError text.
        submit(R.id.auth_register, "", "Lovelace", EMAIL, PASSWORD);
        assertToast(R.string.account_name_missing);
        // With hangUp set, even an unused address must end in SERVER_ERROR.
        server.hangUp = true;
        assertRefused(submit(R.id.auth_register, "Ada", "Lovelace", "bob@example.com", PASSWORD), FloError.SERVER_ERROR);
    }

    @Test
    public void signInStoresTheSessionAndOpensTheMainScreen() throws Exception {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        SignInActivity form = submit(R.id.auth_login, null, null, EMAIL, PASSWORD);
        waitUntil(form::isFinishing);
        // The stored access token must be one the server issued. The Firebase client must be
        // authenticated as the same uid the app stored.
        assertTrue(server.isTokenValid(FloUtils.FloCloud.getAccessToken(mApp)));
        String uid = FloUtils.Firebase.getUserId(mApp);
        assertEquals(EMAIL, ((Map<?, ?>) read("users/" + uid)).get("email"));
        assertEquals(uid, new Firebase(mApp.getString(R.string.firebase)).getAuth().getUid());
        assertMainScreenWithAccount(form, EMAIL);
    }

    @Test
    public void signInErrorsAreToldAndTheFormStaysUsable() throws Exception {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        assertRefused(submit(R.id.auth_login, null, null, EMAIL, "wrong"), FloError.INVALID_PASSWORD);
        assertRefused(submit(R.id.auth_login, null, null, "bob@example.com", PASSWORD), FloError.USER_DOES_NOT_EXIST);
        assertRefused(submit(R.id.auth_login, null, null, EMAIL, ""), FloError.EMPTY_PASSWORD);
        // An error name the app has no mapping for falls back to SERVER_ERROR, as a hang-up does.
        server.nextError = "QUOTA_EXCEEDED";
        assertRefused(submit(R.id.auth_login, null, null, EMAIL, PASSWORD), FloError.SERVER_ERROR);
        server.hangUp = true;
        assertRefused(submit(R.id.auth_login, null, null, EMAIL, PASSWORD), FloError.SERVER_ERROR);
    }

    @Test
    public void forgotPasswordAsksTheServerForAResetMail() throws Exception {
        server.addUser(EMAIL, PASSWORD, "Ada", "Lovelace");
        mActivity.findViewById(R.id.auth_forgot_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.account_email)).setText(EMAIL);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset request is asynchronous, so the server's list of reset addresses is polled.
        waitUntil(() -> server.passwordResets.contains(EMAIL));
    }

    @Test
    public void facebookSignInOpensTheMainScreen() throws Exception {
        mActivity.findViewById(R.id.auth_facebook_login).performClick();
        // This is checked right after the click, before any looper run, so the buttons must be
        // locked synchronously.
        assertFalse(mActivity.findViewById(R.id.auth_login).isEnabled());
        waitUntil(mActivity::isFinishing);
        assertEquals(FloActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("fb.user@example.com", ((Map<?, ?>) read("users/" + FloUtils.Firebase.getUserId(mApp))).get("email"));
        // A Facebook account is stored under the fixed ACCOUNT_NAME rather than under an e-mail.
        assertEquals(AccountGeneral.ACCOUNT_NAME, AccountManager.get(mApp).getAccountsByType(AccountGeneral.ACCOUNT_TYPE)[0].name);
        // A new app start goes straight to the main screen, which shows the session was stored.
        assertEquals(FloActivity.class.getName(), startOpens());
    }

    @Test
    public void facebookCloudFailureIsToldAndTheButtonsWorkAgain() throws Exception {
        server.nextError = "QUOTA_EXCEEDED"; // a name the app doesn't know
        mActivity.findViewById(R.id.auth_facebook_login).performClick();
        assertErrorToast(FloError.SERVER_ERROR);
        // Changing the token makes the sign-up path fail with INVALID_TOKEN instead.
        LoginManager.accountToken = "revoked-token";
        mActivity.findViewById(R.id.auth_facebook_signup).performClick();
        assertErrorToast(FloError.INVALID_TOKEN);
        // After both failures the buttons work again, the landing screen stays open, and a new
        // start still lands here because no session was stored.
        assertTrue(mActivity.findViewById(R.id.auth_facebook_signup).isEnabled());
        assertFalse(mActivity.isFinishing());
        assertEquals(FloAuthenticatorActivity.class.getName(), startOpens());
    }

    /** The screen a start of the app opens now. */
    private static String startOpens() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
    }

    /** Opens a form from its landing-screen button, fills it (null: no such field) and submits it. */
    private SignInActivity submit(int button, String firstname, String surname, String email, String password) {
        mActivity.findViewById(button).performClick();
        // The form is started for a result. Its intent is kept so assertMainScreenWithAccount can
        // return the result against the same request.
        mRequest = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        // Only the register button opens SignUpActivity, a subclass of SignInActivity; every other
        // button opens SignInActivity itself.
        Class<? extends SignInActivity> form = button == R.id.auth_register ? SignUpActivity.class : SignInActivity.class;
        SignInActivity activity = Robolectric.buildActivity(form, mRequest).setup().get();
        String[] values = {firstname, surname, email, password};
        int[] fields = {R.id.account_firstname, R.id.account_surname, R.id.account_email, R.id.account_password};
        // Index i pairs a value with a field id. Sign-in, for example, passes null names, so only
        // indexes 2 and 3 (e-mail and password) are typed.
        for (int i = 0; i < fields.length; i++) {
            if (values[i] != null) {
                ((EditText) activity.findViewById(fields[i])).setText(values[i]);
            }
        }
        activity.findViewById(R.id.account_submit).performClick();
        return activity;
    }

    private static void assertRefused(Activity form, FloError error) throws Exception {
        assertErrorToast(error);
        // A refused form keeps its submit button enabled and stays open for another try.
        assertTrue(form.findViewById(R.id.account_submit).isEnabled());
        assertFalse(form.isFinishing());
    }

    /** The form's result reaches the landing screen: the system account is added and the main screen opens. */
    private void assertMainScreenWithAccount(Activity form, String name) {
        // receiveResult hands the form's result code and data to the landing screen as its
        // activity result.
        shadowOf(mActivity).receiveResult(mRequest, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(FloActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mActivity.isFinishing());
        assertEquals(name, AccountManager.get(mApp).getAccountsByType(AccountGeneral.ACCOUNT_TYPE)[0].name);
    }
}
