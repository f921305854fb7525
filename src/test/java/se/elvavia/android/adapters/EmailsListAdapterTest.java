/*
 * Drives EmailsListAdapter inside a bare RecyclerView, talking over IMAP and SMTP to a local
 * MailServer that holds twelve sample mails. setUp saves and connects the mail account, attaches
 * the adapter, starts it and waits until all twelve rows are listed, so each test begins with a
 * full inbox. tearDown stops the adapter, then the server. The tests cover ordering, opening a
 * body and a PDF attachment, archiving and deleting, replying, and signing out. Holders are
 * fetched after forcing a layout tall enough to bind every row.
 */
package se.elvavia.android.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import jakarta.mail.internet.MimeMessage;

import se.elvavia.android.R;
import se.elvavia.android.helpers.mail.EmailAccount;
import se.elvavia.android.helpers.mail.EmailSettings;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.helpers.mail.EmailHelper;
import se.elvavia.android.host.MailServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static se.elvavia.android.host.Tasks.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail list against a real IMAP/SMTP server holding a dozen mails.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailsListAdapterTest {
    private MailServer server;
    private Activity activity;
    private RecyclerView list;
    private EmailsListAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = new MailServer().withSampleMails();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EmailSettings.save(activity, "imap", MailServer.USER, MailServer.PASSWORD,
                new EmailAccount("imap", "127.0.0.1", "", server.imapPort(), "NONE", "PLAIN"),
                new EmailAccount("smtp", "127.0.0.1", "", server.smtpPort(), "NONE", "PLAIN"),
                "INBOX", "Sent", "Trash");
        // Connects under the same "imap" key the settings were just saved under.
        EmailSettings.connect(activity, "imap");

        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        adapter = new EmailsListAdapter(activity, MixpanelAPI.getInstance(activity, "test-token"));
        list.setAdapter(adapter);
        // start loads mail asynchronously, so the count is polled rather than read once.
        adapter.start();
        waitFor(() -> adapter.getItemCount() == 12);
    }

    @After
    public void tearDown() {
        adapter.stop();
        server.stop();
    }

    @Test
    public void listsInboxNewestFirst() {
        assertEquals(12, adapter.getItemCount());
        // Newest first: position p shows Mail 12 − p, so position 0 holds Mail 12 and position 11
        // holds Mail 1.
        assertEquals("Mail 12", adapter.getItem(0).getSubject());
        assertEquals("Mail 1", adapter.getItem(11).getSubject());
        // The sender is shown by display name, not by address.
        assertEquals("Bo Berg", holder(0).from.getText().toString());
    }

    @Test
    public void opensBodyAndAttachment() throws Exception {
        // Position 7 holds Mail 5 (12 − 7 = 5), and holder(4) below holds Mail 8.
        EmailsListAdapter.ViewHolderEmail mail5 = holder(7);
        mail5.itemView.performClick();
        // Clicking a row starts a body fetch. The attachment views appear only when the fetch
        // ends, so the test waits for them before reading the loaded HTML.
        waitFor(() -> mail5.attachmentLayout.getChildCount() > 0);
        assertTrue(shadowOf(mail5.body).getLastLoadDataWithBaseURL().data.contains("The plan is attached."));

        mail5.attachmentLayout.getChildAt(0).performClick();
        // Tapping the attachment starts an ACTION_VIEW intent whose data is a file path. Reading
        // that file back must give the server's attachment bytes.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(MailServer.ATTACHMENT, FileUtils.readFileToByteArray(new File(view.getData().getPath())));

        EmailsListAdapter.ViewHolderEmail mail8 = holder(4);
        mail8.itemView.performClick();
        waitFor(() -> shadowOf(mail8.body).getLastLoadDataWithBaseURL() != null);
        String html = shadowOf(mail8.body).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h1>Agenda</h1>"));
        // The rendered HTML keeps markup such as the heading but holds no script element and no
        // inline onclick handler.
        assertFalse(html.contains("script") || html.contains("onclick"));
    }

    @Test
    public void archivesIntoArchiveAndDeletesIntoTrash() throws Exception {
        // Archiving Mail 12 leaves eleven rows. Deleting the new top row, Mail 11, leaves ten, so
        // Mail 10 comes first and the server holds one mail in Archive and one in Trash.
        holder(0).itemView.findViewById(R.id.email_archive).performClick();
        waitFor(() -> adapter.getItemCount() == 11);
        holder(0).itemView.findViewById(R.id.email_delete).performClick();
        waitFor(() -> adapter.getItemCount() == 10);

        assertEquals("Mail 10", adapter.getItem(0).getSubject());
        assertEquals(10, server.count("INBOX"));
        assertEquals(1, server.count("Trash"));
        assertEquals(1, server.count("Archive"));
    }

    @Test
    public void repliesToTheSender() throws Exception {
        // Position 2 is Mail 10, so the reply is sent to that mail's sender under the subject "Re:
        // Mail 10".
        holder(2).itemView.findViewById(R.id.email_reply).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.email_reply_text)).setText("See you there");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sending runs in the background; the toast marks when it has ended.
        waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mail sent", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        MimeMessage reply = server.receivedWithSubject("Re: Mail 10");
        assertEquals("bo@example.test", reply.getAllRecipients()[0].toString());
        assertEquals(MailServer.USER, reply.getFrom()[0].toString());
    }

    @Test
    public void signOutDropsAllMail() throws Exception {
        // Signing out must empty the list, forget the connected account and leave no stored
        // EmailBinding rows.
        EmailHelper.removeEmails(activity);
        waitFor(() -> adapter.getItemCount() == 0);
        assertFalse(EmailSettings.haveConnectedEmail(activity));
        assertEquals(0, EmailBinding.count(EmailBinding.class));
    }

    /**
     * Measuring and laying out at 20000 pixels high makes the RecyclerView bind a holder for every
     * row. Without it, findViewHolderForAdapterPosition would return null for rows that are off
     * screen. The layout is redone on each call, so it also reflects rows removed since the last
     * one.
     */
    private EmailsListAdapter.ViewHolderEmail holder(int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 20000);
        return (EmailsListAdapter.ViewHolderEmail) list.findViewHolderForAdapterPosition(position);
    }
}
