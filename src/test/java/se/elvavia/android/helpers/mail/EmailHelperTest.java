/*
 * Runs the mail jobs against a MailServer that is started fresh for each test and serves IMAP and
 * SMTP on local ports. setUp saves imap account settings with the right password and no security,
 * and tests overwrite them through save before calling EmailHelper. The tests cover paging through
 * a large inbox, an authentication failure versus an unreachable host, and the message given when
 * an account has no settings. They also cover a send over SMTPS that fails on the certificate
 * until the dialog's positive button is pressed.
 */
package se.elvavia.android.helpers.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.CertificateValidationException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import se.elvavia.android.R;
import se.elvavia.android.host.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the mail jobs rest on, against a real IMAP/SMTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailHelperTest {
    private MailServer server;
    private Context context;

    @Before
    public void setUp() {
        server = new MailServer();
        context = Robolectric.buildActivity(Activity.class).setup().get();
        // Default settings: correct password, plain IMAP and SMTP with no security on the server's
        // ports.
        save(MailServer.PASSWORD, server.imapPort(), "NONE", server.smtpPort());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Saves settings for the imap type: an incoming imap account with no security and PLAIN login,
     * an outgoing smtp account using the given security, and the INBOX, Sent and Trash folder
     * names.
     */
    private void save(String password, int imapPort, String smtpSecurity, int smtpPort) {
        EmailSettings.save(context, "imap", MailServer.USER, password,
                new EmailAccount("imap", "127.0.0.1", "", imapPort, "NONE", "PLAIN"),
                new EmailAccount("smtp", "127.0.0.1", "", smtpPort, smtpSecurity, "PLAIN"),
                "INBOX", "Sent", "Trash");
    }

    @Test
    public void pagesDoNotOverlap() throws Exception {
        // Each message gets its own subject and a sent date i minutes after the epoch, so every
        // message has a distinct subject and date.
        for (int i = 1; i <= 620; i++) {
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
            m.setSubject("Bulk " + i);
            m.setSentDate(new java.util.Date(i * 60000L));
            m.setText("x");
            server.user.deliver(m);
        }
        Folder inbox = EmailHelper.getRemoteFolderFromFolderName(context, "imap", "INBOX");
        Set<String> seen = new HashSet<>();
        int[] sizes = new int[4];
        for (int page = 1; page <= 4; page++) {
            List<MessageDetails> details = EmailHelper.fetchEmails(context, "imap", inbox, page, false);
            sizes[page - 1] = details.size();
            // HashSet.add returns false for a subject seen before, so any overlap between pages
            // fails and names that subject.
            for (MessageDetails d : details) assertTrue(d.getSubject(), seen.add(d.getSubject()));
        }
        // 500 + 100 + 20 = 620, so the pages between them cover every message exactly once, and
        // page 4 is empty.
        assertEquals("[500, 100, 20, 0]", java.util.Arrays.toString(sizes));
    }

    @Test
    public void wrongPasswordIsAnAuthenticationFailure() throws Exception {
        save("wrong", server.imapPort(), "NONE", server.smtpPort());
        try {
            EmailHelper.checkSettings(context, "imap");
            fail();
        } catch (AuthenticationFailedException expected) {
        }
    }

    @Test
    public void unreachableServerIsAMessagingException() throws Exception {
        int closedPort;
        // Binding to port 0 takes a free port, and closing the socket leaves that port with no
        // listener for the IMAP connection.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        save(MailServer.PASSWORD, closedPort, "NONE", server.smtpPort());
        try {
            EmailHelper.checkSettings(context, "imap");
            fail();
        } catch (MessagingException expected) {
            // The failure must be a MessagingException other than an authentication failure, so an
            // unreachable host is reported differently from a bad password.
            assertTrue(!(expected instanceof AuthenticationFailedException));
        }
    }

    @Test
    public void missingSettingsAreReportedNotANullPointer() throws Exception {
        try {
            // Nothing was saved for outlook, so folder lookup, body fetch and send must each fail
            // with the same message instead of a null pointer.
            EmailHelper.getRemoteFolderFromFolderName(context, "outlook", "INBOX");
            fail();
        } catch (MessagingException expected) {
            assertEquals("Server in is not set.", expected.getMessage());
        }
        try {
            EmailHelper.fetchBody(context, "outlook", null, "INBOX", "1", null);
            fail();
        } catch (MessagingException expected) {
            assertEquals("Server in is not set.", expected.getMessage());
        }
        try {
            EmailHelper.sendMessage(context, "outlook", MailServer.USER, "bo@example.test", null, null, "Hi", "Hi", false);
            fail();
        } catch (MessagingException expected) {
            assertEquals("Server in is not set.", expected.getMessage());
        }
        // A null folder yields an empty list rather than an exception.
        assertEquals(0, EmailHelper.fetchEmails(context, "imap", null, 1, false).size());
    }

    @Test
    public void sendsHtmlAfterTheUserAcceptsTheCertificate() throws Exception {
        // A second server on SMTPS, whose certificate has not yet been accepted.
        GreenMail smtps = MailServer.startGreenMail(ServerSetupTest.SMTPS);
        smtps.setUser(MailServer.USER, MailServer.USER, MailServer.PASSWORD);
        try {
            save(MailServer.PASSWORD, server.imapPort(), "SSL_TLS", smtps.getSmtps().getPort());
            try {
                // The first send must fail certificate validation before anything is delivered.
                EmailHelper.sendMessage(context, "imap", MailServer.USER, "bo@example.test", null, null, "Hi", "<b>Hi</b>", true);
                fail(); // not sent: no "Mail sent"
            } catch (CertificateValidationException expected) {
            }
            assertEquals(0, smtps.getReceivedMessages().length);

            // The failure should have left a dialog open asking the user about the certificate.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs whatever the positive button posted, so the acceptance takes effect before the
            // retry.
            shadowOf(Looper.getMainLooper()).idle();

            // This retry adds a cc address, so two addresses receive the message.
            EmailHelper.sendMessage(context, "imap", MailServer.USER, "bo@example.test", null, "cc@example.test", "Hi", "<b>Hi</b>", true);
            MimeMessage sent = smtps.getReceivedMessages()[0];
            // With html set to true, the message is expected as multipart/alternative.
            assertTrue(sent.getContentType().startsWith("multipart/alternative"));
            assertNull(sent.getHeader("Bcc"));
            // GreenMail keeps one copy per recipient, so the To and Cc addresses make two.
            assertEquals(2, smtps.getReceivedMessages().length);
        } finally {
            // Stopped in finally so its port is freed even when an assertion fails.
            smtps.stop();
        }
    }
}
