/*
 * The mail settings screen is run against test servers on this machine: MailServer for IMAP and
 * SMTP, MicrosoftServer for Exchange and Outlook, and MailHost for the Outlook and Gmail accounts.
 * In setUp a local broadcast receiver is registered that records each EMAIL_AUTHENTICATED
 * broadcast as "type=state" in announced. Sign-in finishes asynchronously, so tests call waitFor
 * on that list or on the status text before asserting. tearDown stops every server the test may
 * have started.
 */
package se.elvavia.android.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.elvavia.android.R;
import se.elvavia.android.activities.FaqActivity;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.helpers.mail.EmailTypeHandler;
import se.elvavia.android.helpers.mail.xoauth.GmailAuthPreferences;
import se.elvavia.android.helpers.mail.xoauth.OutlookXOAUTH2Handler;
import se.elvavia.android.host.MailHost;
import se.elvavia.android.host.MailServer;
import se.elvavia.android.host.MicrosoftServer;

import static org.junit.Assert.assertEquals;
import static se.elvavia.android.host.Tasks.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Connecting and disconnecting mail accounts from the mail settings, against real servers.
 */
@RunWith(RobolectricTestRunner.class)
public class MailFileSettingsActivityTest {
    private MailServer server;
    private MailHost host;
    private MailFileSettingsActivity activity;
    /**
     * Broadcasts in arrival order, each as type=state, for example "imap=true".
     */
    private final List<String> announced = new ArrayList<>();

    @Before
    public void setUp() {
        server = new MailServer();
        activity = Robolectric.setupActivity(MailFileSettingsActivity.class);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the state extra is recorded as false.
                announced.add(intent.getStringExtra("se.elvavia.android.extra.EMAIL_TYPE") + "="
                        + intent.getBooleanExtra("se.elvavia.android.extra.EMAIL_STATE", false));
            }
        }, new IntentFilter("se.elvavia.android.actions.EMAIL_AUTHENTICATED"));
    }

    @After
    public void tearDown() {
        server.stop();
        // host is only set by the Outlook and Gmail tests, so it may be null here.
        if (host != null) host.stop();
        MicrosoftServer.stop();
    }

    @Test
    public void connectsAndDisconnectsAnImapAccount() throws Exception {
        // Signs in with the password the test server accepts.
        signIn(R.id.mail_imap, MailServer.PASSWORD, server.imapPort());
        // Waits for the first authentication broadcast before reading the row, which updates once
        // sign-in is done.
        waitFor(() -> !announced.isEmpty());
        assertEquals("Other IMAP: " + MailServer.USER, text(R.id.mail_imap));
        assertEquals("[imap=true]", announced.toString());

        // Stores one email for the imap account, so the test can show that disconnecting removes
        // stored mail.
        new EmailBinding("1", "imap", "INBOX", 0, "bo@example.test", "Bo", null, null, null, null, "Hi", "", false, new Date(), 0, 0, 0).save();
        // Clicking a connected row asks for confirmation, and the positive button disconnects.
        activity.findViewById(R.id.mail_imap).performClick();
        clickPositive();
        assertFalse(EmailSettings.isConnectedEmailType(activity, "imap"));
        assertEquals(0, EmailBinding.count(EmailBinding.class));
        assertEquals("Other IMAP: not connected", text(R.id.mail_imap));
        // Disconnecting sends a second broadcast with state false.
        assertEquals("[imap=true, imap=false]", announced.toString());
    }

    @Test
    public void wrongPasswordConnectsNothing() throws Exception {
        signIn(R.id.mail_imap, "wrong", server.imapPort());
        waitFor(() -> text(R.id.mail_status).equals("Wrong address or password"));
        assertFalse(EmailSettings.isConnectedEmailType(activity, "imap"));
    }

    @Test
    public void unreachableServerConnectsNothing() throws Exception {
        // Binds port 0 to get a free port, then closes the socket so no server listens there when
        // sign-in tries it.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        signIn(R.id.mail_imap, MailServer.PASSWORD, closedPort);
        waitFor(() -> text(R.id.mail_status).startsWith("Cannot reach the mail server"));
        assertFalse(EmailSettings.isConnectedEmailType(activity, "imap"));
    }

    @Test
    public void exchangeWithAWrongPasswordIsRefusedByAutodiscover() throws Exception {
        // The Exchange account only accepts the password "right"; the dialog then enters "wrong".
        MicrosoftServer.start().exchangeAccounts.put("eva@flo-exchange.test", new String[]{"right", "Eva Ek"});
        activity.findViewById(R.id.mail_exchange).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mail_login_email)).setText("eva@flo-exchange.test");
        ((EditText) dialog.findViewById(R.id.mail_login_password)).setText("wrong");
        clickPositive();
        waitFor(() -> text(R.id.mail_status).equals("Wrong address or password"));
        assertFalse(EmailSettings.isConnectedEmailType(activity, "exchange"));
    }

    @Test
    public void outlookSignInConnectsTheAccount() throws Exception {
        // The Outlook test starts the Microsoft test server and an Outlook mail host backed by it.
        MicrosoftServer microsoft = MicrosoftServer.start();
        host = MailHost.outlook(microsoft);
        activity.findViewById(R.id.mail_outlook).performClick();
        WebView page = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.outlook_login_web);
        // Instead of loading the sign-in page, the redirect URL with a code from the test server
        // is passed to the web view client, as if the page had redirected after login.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                OutlookXOAUTH2Handler.REDIRECT_URI + "?code=" + microsoft.signIn(MailHost.OUTLOOK_USER));
        waitFor(() -> announced.contains("outlook=true"));
        assertEquals("Outlook: " + MailHost.OUTLOOK_USER, text(R.id.mail_outlook));
    }

    @Test
    public void gmailSignInConnectsTheDevicesGoogleAccount() throws Exception {
        // Gmail uses the device's Google account: the chooser result only supplies the account
        // name.
        host = MailHost.gmail(activity);
        activity.findViewById(R.id.mail_gmail).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, MailHost.GMAIL_USER));
        waitFor(() -> announced.contains("gmail=true"));
        assertEquals("Gmail: " + MailHost.GMAIL_USER, text(R.id.mail_gmail));
    }

    @Test
    public void folderTogglesAndHelpMenu() {
        ((CheckBox) activity.findViewById(R.id.mail_show_outbox)).setChecked(true);
        // Checking the outbox box saves the outbox folder as shown in GmailAuthPreferences.
        assertTrue(new GmailAuthPreferences(activity).getFolderTypeStatus(EmailTypeHandler.FOLDER_TYPE.FOLDER_TYPE_OUTBOX));

        ((Toolbar) activity.findViewById(R.id.settings_toolbar)).getMenu().performIdentifierAction(R.id.action_faq, 0);
        assertEquals(FaqActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills the login dialog for MailServer.USER; IMAP goes to the given port, while SMTP always
     * goes to the running server's port.
     */
    private void signIn(int row, String password, int imapPort) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mail_login_email)).setText(MailServer.USER);
        ((EditText) dialog.findViewById(R.id.mail_login_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.mail_login_imap)).setText("127.0.0.1:" + imapPort);
        ((EditText) dialog.findViewById(R.id.mail_login_smtp)).setText("127.0.0.1:" + server.smtpPort());
        clickPositive();
    }

    /**
     * Idles the main looper after the click, so work posted by the dialog handler runs before the
     * caller asserts.
     */
    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
