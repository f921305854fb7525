// The Gmail, Outlook.com and Exchange mail servers, on this machine: GreenMail under
// the asset's host names, which the test JVM resolves to loopback addresses through stubs/host/hosts
// (jdk.net.hosts.file in pom.xml), on the asset's ports and security:
// - Gmail on 127.0.0.2: imap.gmail.com:993 and smtp.gmail.com:465, both SSL/TLS;
// - Outlook.com on 127.0.0.3: outlook.office365.com:993, SSL/TLS, and smtp.office365.com:587, STARTTLS;
// - Exchange on 127.0.0.4, the server MicrosoftServer's Autodiscover names: mail.flo-exchange.test:993,
//   SSL/TLS, and :587, STARTTLS; its user signs in with a password.
// GreenMail has no STARTTLS: SubEthaSMTP serves port 587 and hands each mail to the host's GreenMail.
// Gmail's trash "[Gmail]/Trash" can't be served: GreenMail refuses a mailbox name with ']' unless
// quoted, and Jakarta Mail sends it unquoted (as IMAP allows), so a Gmail delete fails; archive works.
// The Gmail and Outlook users sign in with SASL XOAUTH2, the bearer token checked as the password: the
// token the phone's Google account hands out (gmail() puts the account into the AccountManager), or the
// newest access token MicrosoftServer handed out for the address. TLS with flo.p12, which the test JVM
// trusts (its certificate names the Gmail and Outlook hosts; the app does not check the name). The
// ports are fixed: stop() after use.
package se.elvavia.android.host;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.imap.ImapHandler;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.mail.MovingMessage;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.server.ProtocolHandler;
import com.icegreen.greenmail.smtp.SmtpHandler;
import com.icegreen.greenmail.smtp.commands.SmtpCommandRegistry;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.subethamail.smtp.AuthenticationHandler;
import org.subethamail.smtp.AuthenticationHandlerFactory;
import org.subethamail.smtp.MessageContext;
import org.subethamail.smtp.RejectException;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.auth.UsernamePasswordValidator;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.server.SMTPServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;

import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

import static org.robolectric.Shadows.shadowOf;

public class MailHost extends MailServer {
    public static final String GMAIL_USER = "anna@gmail.com";
    public static final String OUTLOOK_USER = "olle@outlook.test";
    public static final String EXCHANGE_USER = "eva@flo-exchange.test";
    public static final String EXCHANGE_PASSWORD = "eva-secret";
    public static final String EXCHANGE_SERVER = "mail.flo-exchange.test";
    private static final String GOOGLE_TOKEN_TYPE = "oauth2:https://mail.google.com/";

    private Context mGoogleAccountContext;
    private MicrosoftServer mMicrosoft;
    private SMTPServer mSmtp;
    private final BiConsumer<String, String> mTakeToken = (token, email) -> greenMail.setUser(email, email, token);

    private MailHost(String address, String password, ServerSetup... setups) {
        super(start(setups), address, password);
    }

    /** The Gmail host; its user is the phone's Google account GMAIL_USER, added to the context's AccountManager. */
    public static MailHost gmail(Context context) {
        MailHost host = new MailHost(GMAIL_USER, "token-" + UUID.randomUUID(), new ServerSetup(993, "127.0.0.2", "imaps"), new ServerSetup(465, "127.0.0.2", "smtps"));
        host.mGoogleAccountContext = context;
        shadowOf(AccountManager.get(context)).addAccount(new Account(GMAIL_USER, "com.google"));
        host.expireToken();
        return host;
    }

    /** The Outlook.com host of OUTLOOK_USER (and anyone else MicrosoftServer signs in). */
    public static MailHost outlook(MicrosoftServer microsoft) {
        MailHost host = new MailHost(OUTLOOK_USER, "token-" + UUID.randomUUID(), new ServerSetup(993, "127.0.0.3", "imaps"));
        host.mSmtp = host.startTlsSmtp("smtp.office365.com");
        host.mMicrosoft = microsoft;
        microsoft.tokenListeners.add(host.mTakeToken);
        return host;
    }

    /** The Exchange server of EXCHANGE_USER, which MicrosoftServer's Autodiscover now names for the account. */
    public static MailHost exchange(MicrosoftServer microsoft) {
        MailHost host = new MailHost(EXCHANGE_USER, EXCHANGE_PASSWORD, new ServerSetup(993, "127.0.0.4", "imaps"));
        host.mSmtp = host.startTlsSmtp(EXCHANGE_SERVER);
        microsoft.exchangeAccounts.put(EXCHANGE_USER, new String[]{EXCHANGE_PASSWORD, "Eva Ek"});
        microsoft.exchangeServer = EXCHANGE_SERVER;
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
        if (mSmtp != null) mSmtp.stop();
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

    /**
     * SMTP on the named host's port 587 with STARTTLS (flo.p12), signing users in as GreenMail does (the
     * password, or XOAUTH2 with the token as the password) and delivering each mail into GreenMail.
     */
    private SMTPServer startTlsSmtp(String hostName) {
        UsernamePasswordValidator password = (name, secret, context) -> {
            if (!greenMail.getUserManager().test(name, secret)) throw new LoginFailedException();
        };
        EasyAuthenticationHandlerFactory auth = new EasyAuthenticationHandlerFactory(password);
        auth.addFactory(new Xoauth2(password));
        try {
            SMTPServer smtp = SMTPServer.port(587).bindAddress(InetAddress.getByName(hostName)).hostName(hostName)
                    .enableTLS().requireTLS().startTlsSocketFactory(FloCloudServer.tls()).authenticationHandlerFactory(auth)
                    .simpleMessageListener(new SimpleMessageListener() {
                        @Override
                        public boolean accept(String from, String recipient) {
                            return true;
                        }

                        @Override
                        public void deliver(String from, String recipient, InputStream data) throws IOException {
                            try {
                                MovingMessage mail = new MovingMessage();
                                mail.setMimeMessage(new MimeMessage(Session.getInstance(new Properties()), data));
                                greenMail.getUserManager().deliver(mail, new MailAddress(recipient));
                            } catch (Exception e) {
                                throw new IOException(e);
                            }
                        }
                    }).build();
            smtp.start();
            return smtp;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** SASL XOAUTH2 ("user=..^Aauth=Bearer token^A^A" in one line), the bearer token checked as the password. */
    private static final class Xoauth2 implements AuthenticationHandlerFactory {
        private final UsernamePasswordValidator mPassword;

        Xoauth2(UsernamePasswordValidator password) {
            mPassword = password;
        }

        @Override
        public List<String> getAuthenticationMechanisms() {
            return Collections.singletonList("XOAUTH2");
        }

        @Override
        public AuthenticationHandler create() {
            return new AuthenticationHandler() {
                private String mUser;

                @Override
                public Optional<String> auth(String line, MessageContext context) throws RejectException {
                    String[] words = line.trim().split(" ");
                    String[] fields = new String(Base64.getDecoder().decode(words[words.length - 1]), StandardCharsets.UTF_8).split("\u0001");
                    try {
                        mPassword.login(fields[0].substring("user=".length()), fields[1].substring("auth=Bearer ".length()), context);
                    } catch (LoginFailedException e) {
                        throw new RejectException(535, "Authentication credentials invalid");
                    }
                    mUser = fields[0].substring("user=".length());
                    return Optional.empty();
                }

                @Override
                public Object getIdentity() {
                    return mUser;
                }
            };
        }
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
