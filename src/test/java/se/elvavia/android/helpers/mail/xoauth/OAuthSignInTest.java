/*
 * Drives the XOAUTH2 handlers against a local MicrosoftServer and a MailHost that checks tokens.
 * For outlook, logIn opens a dialog WebView, and the test feeds the redirect with a code so the
 * handler stores a token that the host accepts. Once that token expires, handleIOErrorForEmailType
 * must obtain a different one. For gmail, a reconnect refreshes the token in the saved settings,
 * an account missing from the device leaves no token, and a cancelled consent stores none.
 * mailServerTakesTheToken runs checkSettings and turns an authentication failure into false.
 */
package se.elvavia.android.helpers.mail.xoauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.fsck.k9.mail.AuthenticationFailedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.elvavia.android.R;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.host.MailHost;
import se.elvavia.android.host.MicrosoftServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static se.elvavia.android.host.Tasks.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Outlook sign-in through the Microsoft stand-in, and reconnecting Outlook and Gmail after an
 * I/O error (expired token): their mail hosts refuse the expired token and take the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {
    private Activity activity;
    private MicrosoftServer server;
    private MailHost host;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Started before each test; the outlook test also wraps it in its mail host.
        server = MicrosoftServer.start();
    }

    @After
    public void tearDown() {
        // Both servers are stopped; host is null in tests that never create one.
        MicrosoftServer.stop();
        if (host != null) host.stop();
    }

    @Test
    public void outlookSignInThenReconnect() throws Exception {
        host = MailHost.outlook(server);
        // No password is given, because the outlook token is stored only after sign-in.
        EmailSettings.save(activity, "outlook", MailHost.OUTLOOK_USER, null, "INBOX", "Sent", "Deleted");
        final OutlookAuthPreferences preferences = new OutlookAuthPreferences(activity);
        new OutlookXOAUTH2Handler(activity).logIn();
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.outlook_login_web);
        // The first page loaded must be the authorize endpoint built from the outlook_login
        // string, with a client_id query.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(activity.getString(R.string.outlook_login) + "/authorize?client_id="));

        // the sign-in page sends the browser to the redirect address with a code
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                OutlookXOAUTH2Handler.REDIRECT_URI + "?code=" + server.signIn(MailHost.OUTLOOK_USER));
        // The code exchange finishes asynchronously, so this polls until a token appears.
        waitFor(() -> preferences.getToken() != null);
        String first = preferences.getToken();
        assertEquals(MailHost.OUTLOOK_USER, preferences.getUsername());
        // The server records which user each access token it issued belongs to.
        assertEquals(MailHost.OUTLOOK_USER, server.accessTokens.get(first));
        assertTrue(mailServerTakesTheToken("outlook"));

        // From here on the host refuses the first token.
        host.expireToken();
        assertFalse(mailServerTakesTheToken("outlook"));
        EmailHelper.handleIOErrorForEmailType(activity, "outlook");
        // Waits for a token different from the first, which shows a new one was obtained.
        waitFor(() -> !first.equals(preferences.getToken()));
        assertEquals(MailHost.OUTLOOK_USER, server.accessTokens.get(preferences.getToken()));
        assertTrue(mailServerTakesTheToken("outlook"));
    }

    @Test
    public void gmailReconnectTakesANewTokenFromTheDevice() throws Exception {
        host = MailHost.gmail(activity);
        GmailAuthPreferences preferences = new GmailAuthPreferences(activity);
        preferences.setUsername(MailHost.GMAIL_USER);
        // The same expired token is also saved as the account password below, so the first check
        // fails.
        preferences.setToken("expired");
        EmailSettings.save(activity, "gmail", MailHost.GMAIL_USER, "expired", "INBOX", "[Gmail]/Sent Mail", "[Gmail]/Trash");
        assertFalse(mailServerTakesTheToken("gmail"));

        EmailHelper.handleIOErrorForEmailType(activity, "gmail");
        waitFor(() -> preferences.getToken() != null);
        assertTrue(mailServerTakesTheToken("gmail"));
        // A successful refresh also records a non-zero last update time.
        assertNotEquals(0, preferences.getLastUpdate());
    }

    @Test
    public void gmailReconnectWithoutItsAccountOnTheDeviceLeavesItSignedOut() throws Exception {
        GmailAuthPreferences preferences = new GmailAuthPreferences(activity);
        preferences.setUsername("gone@gmail.com");
        EmailHelper.handleIOErrorForEmailType(activity, "gmail"); // AccountManager threw on no account
        // The username was set to an account the device does not have, so no token may appear.
        assertNull(preferences.getToken());
    }

    @Test
    public void gmailConsentCancelledAsksForNoTokenAgain() throws Exception {
        Account account = new Account("eva@gmail.com", "com.google");
        // The device does have this account, with a granted token for the mail scope, so a token
        // request would succeed.
        shadowOf(AccountManager.get(activity)).addAccount(account);
        AccountManager.get(activity).setAuthToken(account, "oauth2:https://mail.google.com/", "granted");
        GmailAuthPreferences preferences = new GmailAuthPreferences(activity);
        preferences.setUsername(account.name);
        // A cancelled result for the authorization request must not go on to request that token.
        new GMailXOAUTH2Handler(activity).onActivityResult(GMailXOAUTH2Handler.AUTHORIZATION_CODE, Activity.RESULT_CANCELED, null);
        // Runs any work the handler posted before checking that nothing was stored.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(preferences.getToken());
    }

    /** Whether the account's mail host accepts the token saved as its password (XOAUTH2). */
    private boolean mailServerTakesTheToken(String emailType) throws Exception {
        // Only an authentication failure counts as refusal; any other exception propagates and
        // fails the test.
        try {
            EmailHelper.checkSettings(activity, emailType);
            return true;
        } catch (AuthenticationFailedException e) {
            return false;
        }
    }
}
