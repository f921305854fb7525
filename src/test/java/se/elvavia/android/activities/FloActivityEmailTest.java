/*
 * Robolectric tests of the main screen's mail list, run against local mail hosts. setUp saves and
 * connects an IMAP account on a MailServer that holds twelve sample mails. It then clears shared
 * singletons and builds FloActivity. Each test opens the list through the Mail menu item or reads
 * its adapter, and waits for a total of twelve mails per connected account. It then acts on rows
 * (archive, delete, open, reply) or hands a mail drop to the bucket or timeline listener and reads
 * the dialog that opens. Accounts must be connected before mailList waits, or the expected count
 * is never reached.
 */
package se.elvavia.android.activities;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import jakarta.mail.internet.MimeMessage;

import se.elvavia.android.R;
import se.elvavia.android.adapters.EmailsListAdapter;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.dialogs.CoreDialog;
import se.elvavia.android.helpers.mail.EmailAccount;
import se.elvavia.android.helpers.mail.EmailAccountType;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.helpers.mail.ExchangeTypeHandler;
import se.elvavia.android.helpers.mail.OutlookTypeHandler;
import se.elvavia.android.helpers.mail.xoauth.OutlookAuthPreferences;
import se.elvavia.android.host.MailHost;
import se.elvavia.android.host.MailServer;
import se.elvavia.android.host.MicrosoftServer;
import se.elvavia.android.settings.MailFileSettingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.elvavia.android.host.Tasks.waitFor;

/**
 * The mail list on the main screen, with an IMAP account connected to a server holding a dozen mails
 * (and Gmail, Outlook and Exchange accounts on their hosts, over TLS).
 */
@RunWith(RobolectricTestRunner.class)
public class FloActivityEmailTest {
    /**
     * Only server is always started; gmail, outlook and exchange stay null unless a helper set
     * them, so tearDown stops just the non-null ones.
     */
    private MailServer server, gmail, outlook, exchange;
    private ActivityController<FloActivity> controller;
    private FloActivity activity;

    @Before
    public void setUp() throws Exception {
        // withSampleMails gives the host the dozen mails that every count of 12, 24 or 36 is built
        // on.
        server = new MailServer().withSampleMails();
        // Both endpoints point at loopback on the server's own ports, with no transport security
        // and plain authentication; the last three arguments name the inbox, sent and trash
        // folders.
        EmailSettings.save(RuntimeEnvironment.getApplication(), "imap", MailServer.USER, MailServer.PASSWORD,
                new EmailAccount("imap", "127.0.0.1", "", server.imapPort(), "NONE", "PLAIN"),
                new EmailAccount("smtp", "127.0.0.1", "", server.smtpPort(), "NONE", "PLAIN"),
                "INBOX", "Sent", "Trash");
        // The account is connected before the activity is built, so the screen starts with it
        // already in place.
        EmailSettings.connect(RuntimeEnvironment.getApplication(), "imap");
        // The calendar provider is installed before the activity is built, because the main screen
        // also shows calendar data.
        CalendarProvider2.install();
        // singletons that outlive a test: earlier main screens' mail lists, Outlook's and Exchange's shared handlers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(OutlookTypeHandler.class, "sharedInstance", null);
        ReflectionHelpers.setStaticField(ExchangeTypeHandler.class, "sharedInstance", null);
        // The activity is built only after the static fields are cleared, so it registers with
        // fresh instances rather than ones left by an earlier test.
        controller = Robolectric.buildActivity(FloActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
        // A test that never called withGmail, withOutlook or withExchange leaves that field null,
        // which is why each host is checked first.
        for (MailServer host : new MailServer[]{gmail, outlook, exchange}) if (host != null) host.stop();
        // This static stop runs even when no Microsoft server was started.
        MicrosoftServer.stop();
    }

    @Test
    public void mailItemShowsTheInboxNewestFirst() throws Exception {
        RecyclerView emails = (RecyclerView) activity.findViewById(R.id.flo_emails);
        // The list stays hidden until the Mail menu item is chosen.
        assertEquals(View.GONE, emails.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_mail);
        assertEquals(View.VISIBLE, emails.getVisibility());

        final EmailsListAdapter adapter = (EmailsListAdapter) emails.getAdapter();
        // Mails load asynchronously, so the test polls until all twelve IMAP mails are in the
        // adapter.
        waitFor(() -> adapter.getItemCount() == 12);
        // The newest mail comes first: of Mail 1 to Mail 12, position 0 holds Mail 12.
        assertEquals("Mail 12", adapter.getItem(0).getSubject());
    }

    @Test
    public void mailDroppedOnTheBucketOpensATodoWithItsText() throws Exception {
        // In newest-first order, position 7 holds Mail 12 − 7 = Mail 5.
        EmailBinding mail5 = inbox().getItem(7);
        // the empty bucket fills its column, so a drop anywhere on the column reaches it
        View bucket = activity.findViewById(R.id.flo_bucket);
        // A non-zero height shows that the bucket has been laid out.
        assertTrue(bucket.getHeight() > 0);
        assertEquals(((View) bucket.getParent()).getHeight(), bucket.getHeight());
        // The drop is made at y 0, the top of the column, which works only because the bucket
        // fills the column.
        dropOn(R.id.flo_bucket, mail5, 0);
        // The dialog fragment is added asynchronously, and its Dialog exists only after creation,
        // so both must be non-null before views are read.
        waitFor(() -> dialog() != null && dialog().getDialog() != null);
        // Idling the main looper lets the dialog's fields fill in before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mail 5", text(R.id.fragment_todo_title));
        assertEquals("The plan is attached.", text(R.id.fragment_todo_note));
    }

    @Test
    public void mailDroppedOnTheTimelineOpensAMeeting() throws Exception {
        // Position 4 is Mail 12 − 4 = Mail 8.
        EmailBinding mail8 = inbox().getItem(4);
        dropOn(R.id.flo_timeline, mail8, 100);
        waitFor(() -> dialog() != null && dialog().getDialog() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mail 8", text(R.id.fragment_meeting_title));
        // contains is used here, so the note may hold text around the mail body.
        assertTrue(text(R.id.fragment_meeting_note).contains("Meet at ten."));
    }

    @Test
    public void aPlainMailReadsAsWrittenInTheNote() throws Exception {
        dropOn(R.id.flo_timeline, inbox().getItem(0), 100);
        waitFor(() -> dialog() != null && dialog().getDialog() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected note keeps "&", "<" and ">" as plain characters, so the mail body must
        // reach the note unescaped.
        assertEquals("Body of mail 12: let's go through the budget & the plan.\nBring numbers <all of them>.", text(R.id.fragment_meeting_note));
    }

    @Test
    public void gmailAndOutlookInboxesJoinTheListNewestFirstArchiveAndDeleteReachTheServer() throws Exception {
        withOutlook();
        EmailsListAdapter adapter = withGmail(36);
        // With IMAP, Outlook and Gmail connected, the list has 3 × 12 = 36 mails, and each
        // account's Mail 12 fills one of the first three positions.
        for (int i = 0; i < 3; i++) assertEquals("Mail 12", adapter.getItem(i).getSubject()); // one an account
        assertEquals("Mail 11", adapter.getItem(3).getSubject());

        row("outlook", "Mail 12").itemView.findViewById(R.id.email_archive).performClick();
        // Archiving Outlook's Mail 12 takes the list from 36 to 35.
        waitFor(() -> adapter.getItemCount() == 35);
        row("outlook", "Mail 11").itemView.findViewById(R.id.email_delete).performClick();
        waitFor(() -> adapter.getItemCount() == 34);
        // On the host, one mail was archived out of INBOX and one was deleted into "Deleted",
        // which leaves 12 − 2 = 10 in INBOX.
        assertEquals(10, outlook.count("INBOX"));
        assertEquals(1, outlook.count("Deleted"));
    }

    @Test
    public void gmailMailOpensAndAReplyArrives() throws Exception {
        // IMAP plus Gmail gives 2 × 12 = 24 rows.
        withGmail(24);
        EmailsListAdapter.ViewHolderEmail mail5 = row("gmail", "Mail 5");
        mail5.itemView.performClick();
        // Clicking the row opens the mail, which loads asynchronously; the wait ends once its
        // single attachment view is added.
        waitFor(() -> mail5.attachmentLayout.getChildCount() == 1);
        // The shadow records the HTML last passed to loadDataWithBaseURL, and the mail text is
        // checked in that HTML.
        assertTrue(shadowOf(mail5.body).getLastLoadDataWithBaseURL().data.contains("The plan is attached."));

        assertEquals(MailHost.GMAIL_USER, replyArrives("gmail", gmail).getFrom()[0].toString());
    }

    @Test
    public void outlookAndExchangeRepliesArriveOverStarttls() throws Exception {
        withOutlook();
        // IMAP, Outlook and Exchange give 36 rows.
        withExchange(36);
        assertEquals(MailHost.OUTLOOK_USER, replyArrives("outlook", outlook).getFrom()[0].toString());
        assertEquals(MailHost.EXCHANGE_USER, replyArrives("exchange", exchange).getFrom()[0].toString());
    }

    @Test
    public void exchangeSignedInWithItsPasswordShowsItsInbox() throws Exception {
        EmailsListAdapter adapter = withExchange(24);
        int exchangeMails = 0;
        // Only rows whose type name is "exchange" are counted; the IMAP rows make up the other 12
        // of the 24.
        for (int i = 0; i < adapter.getItemCount(); i++) if (adapter.getItem(i).getEmailTypeName().equals("exchange")) exchangeMails++;
        assertEquals(12, exchangeMails);
    }

    /** A reply to the account's "Mail 10" from its row: what its host received for the sender. */
    private MimeMessage replyArrives(String emailType, MailServer host) throws Exception {
        // The reply button opens an AlertDialog, which is then fetched as the latest dialog.
        row(emailType, "Mail 10").itemView.findViewById(R.id.email_reply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_reply_text)).setText("See you there");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait polls the host's GreenMail until exactly one message has arrived for a
        // recipient in example.test; a second message would keep the wait going.
        waitFor(() -> host.greenMail.getReceivedMessagesForDomain("example.test").length == 1);
        MimeMessage reply = host.greenMail.getReceivedMessagesForDomain("example.test")[0];
        assertEquals("Re: Mail 10", reply.getSubject());
        return reply;
    }

    /** The Outlook account connected as its sign-in leaves it, its host holding the dozen mails. */
    private void withOutlook() throws Exception {
        // The same token server issues the token and backs the Outlook host, so the host accepts
        // that token.
        MicrosoftServer microsoft = MicrosoftServer.start();
        outlook = MailHost.outlook(microsoft).withSampleMails();
        String token = microsoft.accessToken(MailHost.OUTLOOK_USER);
        // The token is both stored in the Outlook preferences and passed to connect as the
        // account's password.
        new OutlookAuthPreferences(activity).setToken(token);
        connect("outlook", MailHost.OUTLOOK_USER, token);
    }

    /** The Exchange account signed in from the mail settings with its password; the Mail item shows the list. */
    private EmailsListAdapter withExchange(int mails) throws Exception {
        exchange = MailHost.exchange(MicrosoftServer.start()).withSampleMails();
        MailFileSettingsActivity settings = Robolectric.setupActivity(MailFileSettingsActivity.class);
        // The Exchange entry in the mail settings opens a login dialog that asks for an email and
        // a password.
        settings.findViewById(R.id.mail_exchange).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mail_login_email)).setText(MailHost.EXCHANGE_USER);
        ((EditText) dialog.findViewById(R.id.mail_login_password)).setText(MailHost.EXCHANGE_PASSWORD);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The sign-in is finished when the entry's label changes to "Exchange: " followed by the
        // user.
        waitFor(() -> ((TextView) settings.findViewById(R.id.mail_exchange)).getText().toString().equals("Exchange: " + MailHost.EXCHANGE_USER));
        return mailList(mails);
    }

    /** The Gmail account connected too, its host holding the dozen mails; the Mail item shows the list. */
    private EmailsListAdapter withGmail(int mails) throws Exception {
        MailHost host = MailHost.gmail(activity);
        gmail = host.withSampleMails();
        // Here the host user's password takes the place of an OAuth token.
        connect("gmail", MailHost.GMAIL_USER, host.user.getPassword());
        return mailList(mails);
    }

    /**
     * Opens the list through the Mail menu item and polls until the adapter holds exactly the
     * given number of mails.
     */
    private EmailsListAdapter mailList(int mails) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_mail);
        final EmailsListAdapter adapter = (EmailsListAdapter) ((RecyclerView) activity.findViewById(R.id.flo_emails)).getAdapter();
        waitFor(() -> adapter.getItemCount() == mails);
        return adapter;
    }

    /** The account saved and announced as its sign-in in the mail settings leaves it. */
    private void connect(String emailType, String user, String token) throws Exception {
        // The outbox and delete folder names come from the account type, so each host's own folder
        // names are used.
        EmailSettings.save(activity, emailType, user, token, "INBOX", EmailAccountType.getEmailOutboxName(activity, emailType),
                EmailAccountType.getEmailDeleteName(activity, emailType));
        EmailSettings.connect(activity, emailType);
        // The account is marked connected after it is saved and connected, as the settings screen
        // leaves it.
        EmailHelper.connected(activity, emailType, true);
    }

    /**
     * Returns the bound row for the first mail that matches both the account type and the subject;
     * such a row must exist, because the loop has no other exit.
     */
    private EmailsListAdapter.ViewHolderEmail row(String emailType, String subject) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.flo_emails);
        list.measure(0, 0);
        // Laying the list out 100000 px tall binds every row, so findViewHolderForAdapterPosition
        // returns a holder even for rows far down the list.
        list.layout(0, 0, 480, 100000);
        for (int i = 0; ; i++) {
            EmailBinding mail = ((EmailsListAdapter) list.getAdapter()).getItem(i);
            if (mail.getEmailTypeName().equals(emailType) && mail.getSubject().equals(subject)) {
                return (EmailsListAdapter.ViewHolderEmail) list.findViewHolderForAdapterPosition(i);
            }
        }
    }

    /**
     * Unlike mailList, this does not click the menu item; it reads the adapter of the hidden list
     * and waits for the twelve IMAP mails.
     */
    private EmailsListAdapter inbox() throws Exception {
        final EmailsListAdapter adapter = (EmailsListAdapter) ((RecyclerView) activity.findViewById(R.id.flo_emails)).getAdapter();
        waitFor(() -> adapter.getItemCount() == 12);
        return adapter;
    }

    /**
     * What the system does when a mail dragged from the list is let go over a view: it hands the
     * drop to the view's drag listener (View.dispatchDragEvent does not reach it under Robolectric).
     */
    private void dropOn(int viewId, EmailBinding mail, float y) {
        View target = activity.findViewById(viewId);
        // The listener is read from View's private mListenerInfo holder, where setOnDragListener
        // stores it.
        View.OnDragListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(target, "mListenerInfo"), "mOnDragListener");
        // ACTION_DROP is built at x 10 and the given y, with the mail as the local state; the
        // listener must return true to accept the drop.
        assertTrue(listener.onDrag(target, DragEvent.obtain(DragEvent.ACTION_DROP, 10, y, 0, 0, 0, mail, null, null, null, null, true)));
    }

    private DialogFragment dialog() {
        // Returns null until a CoreDialog-tagged fragment has been added.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(CoreDialog.TAG);
    }

    private String text(int id) {
        // Reads the text of a view inside the shown dialog, so dialog() and its Dialog must
        // already exist.
        return ((TextView) dialog().getDialog().findViewById(id)).getText().toString();
    }
}
