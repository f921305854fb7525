package se.elvavia.android.activities;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.elvavia.android.R;
import se.elvavia.android.adapters.EmailsListAdapter;
import se.elvavia.android.helpers.mail.EmailAccount;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.host.MailServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.elvavia.android.host.Tasks.waitFor;

/**
 * The mail list on the main screen, with an IMAP account connected to a server holding a dozen mails.
 */
@RunWith(RobolectricTestRunner.class)
public class FloActivityEmailTest {
    private MailServer server;
    private ActivityController<FloActivity> controller;
    private FloActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new MailServer().withSampleMails();
        EmailSettings.save(RuntimeEnvironment.getApplication(), "imap", MailServer.USER, MailServer.PASSWORD,
                new EmailAccount("imap", "127.0.0.1", "", server.imapPort(), "NONE", "PLAIN"),
                new EmailAccount("smtp", "127.0.0.1", "", server.smtpPort(), "NONE", "PLAIN"),
                "INBOX", "Sent", "Trash");
        EmailSettings.connect(RuntimeEnvironment.getApplication(), "imap");
        controller = Robolectric.buildActivity(FloActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop();
    }

    @Test
    public void mailItemShowsTheInboxNewestFirst() throws Exception {
        RecyclerView emails = (RecyclerView) activity.findViewById(R.id.flo_emails);
        assertEquals(View.GONE, emails.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_mail);
        assertEquals(View.VISIBLE, emails.getVisibility());

        final EmailsListAdapter adapter = (EmailsListAdapter) emails.getAdapter();
        waitFor(() -> adapter.getItemCount() == 12);
        assertEquals("Mail 12", adapter.getItem(0).getSubject());
    }
}
