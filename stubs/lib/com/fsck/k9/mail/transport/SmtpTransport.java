// Stand-in for k-9 mail's com.fsck.k9.mail.transport.SmtpTransport (library not served): sends
// over SMTP with Jakarta Mail, to every TO, CC and BCC recipient (the Bcc header is not sent).
package com.fsck.k9.mail.transport;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.fsck.k9.mail.store.StoreConfig;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * Decodes the transport URI and opens a new Jakarta Mail connection on every send. It sends to all
 * recipients after saveChanges, and always closes the connection, ignoring close failures.
 */
public class SmtpTransport extends Transport {
    private final StoreConfig mConfig;
    private final DefaultTrustedSocketFactory mSocketFactory;

    public SmtpTransport(StoreConfig config, DefaultTrustedSocketFactory socketFactory) {
        mConfig = config;
        mSocketFactory = socketFactory;
    }

    @Override
    public void sendMessage(Message message) throws MessagingException {
        ServerSettings server = ServerSettings.decode(mConfig.getTransportUri());
        jakarta.mail.Transport transport = null;
        try {
            transport = Session.getInstance(mSocketFactory.properties(server)).getTransport(server.protocol());
            transport.connect(server.host, server.port, server.username, server.password);
            MimeMessage mime = (MimeMessage) message.unwrap();
            mime.saveChanges();
            transport.sendMessage(mime, mime.getAllRecipients());
        } catch (jakarta.mail.MessagingException e) {
            throw mSocketFactory.wrap(e);
        } finally {
            try {
                if (transport != null) transport.close();
            } catch (jakarta.mail.MessagingException ignored) {
            }
        }
    }
}
