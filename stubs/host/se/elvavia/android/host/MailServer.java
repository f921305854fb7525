// The mail provider of the internet, on this machine: a GreenMail IMAP + SMTP server (dynamic
// ports) with one user whose inbox holds a dozen mails, "Mail 1" (oldest) .. "Mail 12" (newest);
// "Mail 5" has a PDF attachment, "Mail 8" is HTML.
package se.elvavia.android.host;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.util.Date;
import java.util.Properties;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

public class MailServer {
    public static final String USER = "anna@flo.test";
    public static final String PASSWORD = "anna-secret";
    public static final String SENDER = "Bo Berg <bo@example.test>";
    public static final byte[] ATTACHMENT = "%PDF-1.4 plan".getBytes();

    public final GreenMail greenMail;
    public final GreenMailUser user;

    public MailServer() {
        this(startGreenMail(ServerSetupTest.SMTP_IMAP), USER, PASSWORD);
    }

    /** A provider on these started servers whose one user signs in with its address. */
    protected MailServer(GreenMail greenMail, String address, String password) {
        this.greenMail = greenMail;
        user = greenMail.setUser(address, address, password);
    }

    /** A started GreenMail with these servers on dynamic ports, given time to start on a busy machine. */
    public static GreenMail startGreenMail(ServerSetup... setups) {
        GreenMail greenMail = new GreenMail(ServerSetup.createCopy(setups, setup -> {
            ServerSetup copy = setup.dynamicPort();
            copy.setServerStartupTimeout(30000);
            return copy;
        }));
        greenMail.start();
        return greenMail;
    }

    public int imapPort() {
        return greenMail.getImap().getPort();
    }

    public int smtpPort() {
        return greenMail.getSmtp().getPort();
    }

    /** Puts the dozen sample mails into the user's inbox, one hour apart. */
    public MailServer withSampleMails() throws MessagingException {
        long start = System.currentTimeMillis() - 24 * 3600_000L;
        for (int i = 1; i <= 12; i++) {
            MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
            m.setFrom(new InternetAddress(SENDER));
            m.setRecipients(Message.RecipientType.TO, user.getEmail());
            m.setSubject("Mail " + i);
            m.setSentDate(new Date(start + i * 3600_000L));
            if (i == 5) {
                MimeBodyPart text = new MimeBodyPart();
                text.setText("The plan is attached.", "UTF-8");
                MimeBodyPart pdf = new MimeBodyPart();
                pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(ATTACHMENT, "application/pdf")));
                pdf.setFileName("plan.pdf");
                pdf.setDisposition(MimeBodyPart.ATTACHMENT);
                m.setContent(new MimeMultipart(text, pdf));
            } else if (i == 8) {
                m.setText("<html><body><h1>Agenda</h1><p onclick=\"steal()\">Meet at <b>ten</b>.</p><script>steal()</script></body></html>", "UTF-8", "html");
            } else {
                m.setText("Body of mail " + i + ": let's go through the budget & the plan.\nBring numbers <all of them>.", "UTF-8");
            }
            m.saveChanges();
            user.deliver(m);
        }
        return this;
    }

    /** How many mails the user's folder holds (0 when it does not exist). */
    public int count(String folder) {
        com.icegreen.greenmail.store.MailFolder f = greenMail.getManagers().getImapHostManager().getFolder(user, folder);
        return f == null ? 0 : f.getMessageCount();
    }

    /** A mail the server received (sent to any address) with this subject, or null. */
    public MimeMessage receivedWithSubject(String subject) throws MessagingException {
        for (MimeMessage m : greenMail.getReceivedMessages()) {
            if (subject.equals(m.getSubject())) return m;
        }
        return null;
    }

    public void stop() {
        greenMail.stop();
    }
}
