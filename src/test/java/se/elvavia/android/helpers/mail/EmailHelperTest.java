package se.elvavia.android.helpers.mail;

import android.content.Context;

import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.Part;
import com.orm.SugarApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.elvavia.android.host.MailServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = SugarApp.class)
public class EmailHelperTest {
    private MailServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new MailServer().withSampleMails();
        context = RuntimeEnvironment.getApplication();
        EmailSettings.save(context, "imap", MailServer.USER, MailServer.PASSWORD,
                new EmailAccount("imap", "127.0.0.1", "", server.imapPort(), "NONE", "PLAIN"),
                new EmailAccount("smtp", "127.0.0.1", "", server.smtpPort(), "NONE", "PLAIN"),
                "INBOX", "Sent", "Trash");
        EmailSettings.connect(context, "imap");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsReadsAndSends() throws Exception {
        EmailHelper.checkSettings(context, "imap");
        Folder inbox = EmailHelper.getRemoteFolderFromFolderName(context, "imap", "INBOX");
        List<MessageDetails> page = EmailHelper.fetchEmails(context, "imap", inbox, 1, false);
        Collections.sort(page);
        assertEquals(12, page.size());
        assertEquals("Mail 12", page.get(0).getSubject());
        assertEquals("Bo Berg", page.get(0).getFromName());
        assertTrue(page.get(7).isHasAttachments());

        List<Part> parts = new ArrayList<>();
        Message m = EmailHelper.fetchBody(context, "imap", null, "INBOX", page.get(7).getId(), parts);
        System.out.println(EmailHelper.extractMessageBody(context, m));
        assertEquals("plan.pdf", EmailHelper.extractAttachmentInfo(parts.get(0)).displayName);
        Message html = EmailHelper.fetchBody(context, "imap", null, "INBOX", page.get(4).getId(), parts);
        System.out.println(EmailHelper.extractMessageBody(context, html));

        EmailHelper.deleteMessage(context, page.get(0).getId(), "imap", inbox);
        EmailHelper.archiveMessage(context, page.get(1).getId(), "imap", inbox);
        assertEquals(10, inbox.getMessageCount());
        EmailHelper.sendMessage(context, "imap", MailServer.USER, MailServer.USER, null, null, "Hello", "Hi there", false);
        server.greenMail.waitForIncomingEmail(5000, 1);
        assertEquals(11, inbox.getMessageCount());
    }
}
