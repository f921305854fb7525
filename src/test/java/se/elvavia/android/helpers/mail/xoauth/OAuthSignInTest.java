package se.elvavia.android.helpers.mail.xoauth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;


import se.elvavia.android.R;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.host.MicrosoftServer;

import static org.junit.Assert.assertEquals;
import static se.elvavia.android.host.Tasks.waitFor;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Outlook sign-in through the Microsoft stand-in, and reconnecting Outlook and Gmail after an
 * I/O error (expired token).
 */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {
    private Activity activity;
    private MicrosoftServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = MicrosoftServer.start();
    }

    @After
    public void tearDown() {
        MicrosoftServer.stop();
    }

    @Test
    public void outlookSignInThenReconnect() throws Exception {
        final OutlookAuthPreferences preferences = new OutlookAuthPreferences(activity);
        new OutlookXOAUTH2Handler(activity).logIn();
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.outlook_login_web);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(activity.getString(R.string.outlook_login) + "/authorize?client_id="));

        // the sign-in page sends the browser to the redirect address with a code
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                OutlookXOAUTH2Handler.REDIRECT_URI + "?code=" + server.signIn("olle@outlook.test"));
        waitFor(() -> preferences.getToken() != null);
        String first = preferences.getToken();
        assertEquals("olle@outlook.test", preferences.getUsername());
        assertEquals("olle@outlook.test", server.accessTokens.get(first));
        assertEquals(first, EmailSettings.getSaved(activity, "outlook").getPassword());

        EmailHelper.handleIOErrorForEmailType(activity, "outlook");
        waitFor(() -> !first.equals(preferences.getToken()));
        assertEquals("olle@outlook.test", server.accessTokens.get(preferences.getToken()));
        assertEquals(preferences.getToken(), EmailSettings.getSaved(activity, "outlook").getPassword());
    }

    @Test
    public void gmailReconnectTakesANewTokenFromTheDevice() throws Exception {
        Account google = new Account("anna@gmail.com", "com.google");
        ShadowAccountManager accounts = shadowOf(AccountManager.get(activity));
        accounts.addAccount(google);
        GmailAuthPreferences preferences = new GmailAuthPreferences(activity);
        preferences.setUsername("anna@gmail.com");
        preferences.setToken("expired");
        AccountManager.get(activity).setAuthToken(google, "oauth2:https://mail.google.com/", "fresh");

        EmailHelper.handleIOErrorForEmailType(activity, "gmail");
        waitFor(() -> "fresh".equals(preferences.getToken()));
        assertEquals("fresh", EmailSettings.getSaved(activity, "gmail").getPassword());
        assertNotEquals(0, preferences.getLastUpdate());
    }
}
