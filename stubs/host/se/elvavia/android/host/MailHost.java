// The Gmail and Outlook.com mail servers, on this machine (notes/email.md §6.1): GreenMail under the
// asset's host names, which the test JVM resolves to loopback addresses through stubs/host/hosts
// (jdk.net.hosts.file in pom.xml), on the asset's ports and security:
// - Gmail on 127.0.0.2: imap.gmail.com:993 and smtp.gmail.com:465, both SSL/TLS;
// - Outlook.com on 127.0.0.3: outlook.office365.com:993, SSL/TLS. Its SMTP, smtp.office365.com:587,
//   asks for STARTTLS, which GreenMail does not serve: there is none, so sending from Outlook fails.
// Gmail's trash "[Gmail]/Trash" can't be served either: GreenMail refuses a mailbox name with ']' unless
// quoted, and Jakarta Mail sends it unquoted (as IMAP allows), so a Gmail delete fails; archive works.
// The user signs in with SASL XOAUTH2, the bearer token checked as the password: the token the phone's
// Google account hands out (gmail() puts the account into the AccountManager), or the newest access
// token MicrosoftServer handed out for the address. TLS with flo.p12, whose certificate names these
// hosts and which the test JVM trusts. The ports are fixed: stop() after use.
package se.elvavia.android.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHandler;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.smtp.SmtpHandler;
import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import static org.robolectric.Shadows.shadowOf;

public class MailHost extends MailServer {
    public static final String GMAIL_USER = "anna@gmail.com";
    public static final String OUTLOOK_USER = "olle@outlook.test";
    private static final String GOOGLE_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    private Context mGoogleAccountContext;
    private MicrosoftServer mMicrosoft;
    private final BiConsumer<String, String> mTakeToken = (token, email) -> greenMail.setUser(email, email, token);

    private MailHost(String address, ServerSetup... setups) {
        super(start(setups), address, "token-" + UUID.randomUUID());
    }

    /** The Gmail host; its user is the phone's Google account GMAIL_USER, added to the context's AccountManager. */
    public static MailHost gmail(Context context) {
        MailHost host = new MailHost(GMAIL_USER, new ServerSetup(993, "127.0.0.2", "imaps"), new ServerSetup(465, "127.0.0.2", "smtps"));
        host.mGoogleAccountContext = context;
        shadowOf(AccountManager.get(context)).addAccount(new Account(GMAIL_USER, "com.google"));
        host.expireToken();
        return host;
    }

    /** The Outlook.com host of OUTLOOK_USER (and anyone else MicrosoftServer signs in). */
    public static MailHost outlook(MicrosoftServer microsoft) {
        MailHost host = new MailHost(OUTLOOK_USER, new ServerSetup(993, "127.0.0.3", "imaps"));
        host.mMicrosoft = microsoft;
        microsoft.tokenListeners.add(host.mTakeToken);
        return host;
    }

    /**
     * The user's token expires: the server takes a new one only, for Gmail the one the Google account
     * now hands out, for Outlook the next one MicrosoftServer hands out.
     */
    public void expireToken() {
        String token = "token-" + UUID.randomUUID();
        user.setPassword(token);
        if (mGoogleAccountContext != null) {
            AccountManager.get(mGoogleAccountContext).setAuthToken(new Account(GMAIL_USER, "com.google"), GOOGLE_TOKEN_TYPE, token);
        }
    }

    @Override
    public void stop() {
        if (mMicrosoft != null) mMicrosoft.tokenListeners.remove(mTakeToken);
        super.stop();
    }

    private static GreenMail start(ServerSetup... setups) {
        for (ServerSetup setup : setups) setup.setServerStartupTimeout(30000);
        GreenMail greenMail = new GreenMail(setups) {
            @Override
            protected Map<String, AbstractServer> createServices(ServerSetup[] config, Managers managers) {
                Map<String, AbstractServer> services = new HashMap<>();
                for (ServerSetup setup : config) services.put(setup.getProtocol(), new TlsServer(setup, managers));
                return services;
            }
        };
        greenMail.start();
        return greenMail;
    }

    /** GreenMail's IMAPS or SMTPS server with flo.p12's certificate in place of GreenMail's own. */
    private static final class TlsServer extends AbstractServer {
        TlsServer(ServerSetup setup, Managers managers) {
            super(setup, managers);
        }

        @Override
        protected ProtocolHandler createProtocolHandler(Socket socket) {
            return setup.getProtocol().startsWith("imap")
                    ? new ImapHandler(managers.getUserManager(), managers.getImapHostManager(), socket)
                    : new SmtpHandler(new SmtpCommandRegistry(), managers.getSmtpManager(), socket);
        }

        @Override
        protected ServerSocket openServerSocket() throws IOException {
            ServerSocket socket;
            try {
                socket = FloCloudServer.tls().getServerSocketFactory().createServerSocket();
            } catch (java.security.GeneralSecurityException e) {
                throw new IOException(e);
            }
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(bindTo, setup.getPort()));
            return socket;
        }
    }
}
