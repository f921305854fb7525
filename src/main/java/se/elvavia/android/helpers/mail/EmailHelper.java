/*
 * Connects the app's saved mail settings to the K-9 mail library and wraps the remote operations
 * built on it. getAccount turns saved EmailSettings into an Account with store and transport URIs,
 * and nearly every other operation starts from that Account or from a Folder opened with it.
 * Message lists are paged from the newest message backwards, header-fetched and mapped to
 * MessageDetails; bodies and attachments are fetched on demand, and bodies are rendered as
 * sanitized mobile HTML. Outgoing mail is built as a MimeMessage and sent through an SMTP or
 * WebDAV transport, with a certificate dialog on validation failure. Connection state changes go
 * out as local broadcasts.
 */
package se.elvavia.android.helpers.mail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.AuthType;
import com.fsck.k9.mail.CertificateValidationException;
import com.fsck.k9.mail.ConnectionSecurity;
import com.fsck.k9.mail.FetchProfile;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.filter.Hex;
import com.fsck.k9.mail.internet.MessageExtractor;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMessageHelper;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.MimeUtility;
import com.fsck.k9.mail.internet.TextBody;
import com.fsck.k9.mail.internet.Viewable;
import com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mail.transport.SmtpTransport;
import com.fsck.k9.mail.transport.WebDavTransport;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;
import org.json.JSONException;

import se.elvavia.android.R;
import se.elvavia.android.database.EmailBinding;
import se.elvavia.android.exceptions.EmailAuthenticationException;
import se.elvavia.android.helpers.ContactHelper;
import se.elvavia.android.helpers.k9mail.Account;
import se.elvavia.android.helpers.k9mail.K9;
import se.elvavia.android.helpers.k9mail.helper.AttachmentViewInfo;
import se.elvavia.android.helpers.k9mail.helper.HtmlSanitizer;
import se.elvavia.android.helpers.k9mail.helper.LocalMessageExtractor;
import se.elvavia.android.helpers.k9mail.helper.ViewableContainer;
import se.elvavia.android.helpers.mail.xoauth.GMailXOAUTH2Handler;
import se.elvavia.android.helpers.mail.xoauth.OutlookXOAUTH2Handler;

public class EmailHelper {

    public static final String TAG = EmailHelper.class.getSimpleName();

    /**
     * Size of page 1 in getRemoteMessages, and the fixed back-off that every later page's start is
     * counted from.
     */
    public static final int EMAILS_LIMIT_INITIAL = 500;

    /**
     * Size of each page after the first in getRemoteMessages.
     */
    public static final int EMAILS_LIMIT = 100;

    public static final int MAXIMUM_SMALL_MESSAGE_LIMIT = 8192;

    /**
     * Builds the account from the saved settings for emailType, throwing
     * EmailAuthenticationException if either server host is missing or empty. Incoming and
     * outgoing servers share one username and password and use no client certificate. Unknown auth
     * strings fall back to PLAIN, unknown protocols to POP3 and unknown security values to NONE.
     */
    public static Account getAccount(Context context, String emailType) throws JSONException, EmailAuthenticationException {
        EmailSettings emailSettings = EmailSettings.getSaved(context, emailType);

        if (emailSettings.getServerIn() == null || emailSettings.getServerIn().equalsIgnoreCase("")) {
            throw new EmailAuthenticationException("Server in is not set.");
        }

        if (emailSettings.getServerOut() == null || emailSettings.getServerOut().equalsIgnoreCase("")) {
            throw new EmailAuthenticationException("Server out ist not set.");
        }

        String user = emailSettings.getUsername();
        String password = emailSettings.getPassword();
        String clientCertificateAlias = null;

        AuthType authIn = getAuthType(emailSettings.getAuthIn());
        AuthType authOut = getAuthType(emailSettings.getAuthOut());
        ServerSettings.Type serverTypeIn = parseServerSettings(emailSettings.getProtocolIn());
        ServerSettings.Type serverTypeOut = parseServerSettings(emailSettings.getProtocolOut());
        ConnectionSecurity connectionSecurityIn = parseConnectionSecurity(emailSettings.getSecurityIn());
        ConnectionSecurity connectionSecurityOut = parseConnectionSecurity(emailSettings.getSecurityOut());

        ServerSettings storeServer = new ServerSettings(serverTypeIn, emailSettings.getServerIn(), emailSettings.getPortIn(), connectionSecurityIn, authIn, user, password, clientCertificateAlias);
        ServerSettings transportServer = new ServerSettings(serverTypeOut, emailSettings.getServerOut(), emailSettings.getPortOut(), connectionSecurityOut, authOut, user, password, clientCertificateAlias);

        String storeUri = RemoteStore.createStoreUri(storeServer);
        String transportUri = Transport.createTransportUri(transportServer);
        Account account = new Account(context, emailType);
        account.setName(user);

        if (user.contains("@")) {
            account.setEmail(user);
        } else {
            account.setEmail(user + "@" + emailSettings.getUserDomainIn());
        }

        account.setStoreUri(storeUri);
        account.setTransportUri(transportUri);

        return account;
    }

    /**
     * Returns null when the saved settings are not connected, otherwise the same address
     * getAccount would set, using the same "@"-and-domain rule.
     */
    public static String getEmailFromEmailType(Context context, String emailType) {
        EmailSettings emailSettings = EmailSettings.getSaved(context, emailType);

        if (!emailSettings.isConnected()) return null;

        return emailSettings.getUsername().contains("@") ? emailSettings.getUsername() : emailSettings.getUsername() + "@" + emailSettings.getUserDomainIn();
    }

    /**
     * Only "XOAUTH2" in any letter case selects XOAUTH2; any other value, including an empty one,
     * yields PLAIN.
     */
    private static AuthType getAuthType(String auth) {
        return auth.equalsIgnoreCase("XOAUTH2") ? AuthType.XOAUTH2 : AuthType.PLAIN;
    }

    /**
     * Maps "STARTTLS" and "SSL_TLS" (any case) to the matching required mode; every other string
     * yields NONE, so a misspelled value silently gives an unencrypted connection setting.
     */
    private static ConnectionSecurity parseConnectionSecurity(String type) {
        ConnectionSecurity connectionSecurity;

        if (type.equalsIgnoreCase("STARTTLS")) {
            connectionSecurity = ConnectionSecurity.STARTTLS_REQUIRED;
        } else if (type.equalsIgnoreCase("SSL_TLS")) {
            connectionSecurity = ConnectionSecurity.SSL_TLS_REQUIRED;
        } else {
            connectionSecurity = ConnectionSecurity.NONE;
        }

        return connectionSecurity;
    }

    /**
     * Only "imap" and "smtp" are recognised; every other protocol string, such as "pop3" or "",
     * becomes POP3.
     */
    private static ServerSettings.Type parseServerSettings(String type) {
        ServerSettings.Type serverType;

        if (type.equalsIgnoreCase("imap")) {
            serverType = ServerSettings.Type.IMAP;
        } else if (type.equalsIgnoreCase("smtp")) {
            serverType = ServerSettings.Type.SMTP;
        } else {
            serverType = ServerSettings.Type.POP3;
        }

        return serverType;
    }

    /**
     * Looks up the folder on the account's remote store and opens it before returning, so callers
     * can fetch messages from it directly.
     */
    private static Folder getRemoteFolder(Account account, String folderName) throws MessagingException {
        Store remoteStore = account.getRemoteStore();
        Folder remoteFolder = remoteStore.getFolder(folderName);
        remoteFolder.open(0);

        return remoteFolder;
    }

    /**
     * Returns null when the saved settings can't be parsed as JSON. An authentication problem
     * instead surfaces to the caller as a MessagingException carrying the same message.
     */
    public static Folder getRemoteFolderFromFolderName(Context context, String emailType, String folderName) throws MessagingException {
        Account account = null;
        try {
            account = EmailHelper.getAccount(context, emailType);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (EmailAuthenticationException e) {
            // Reported as the failure it is, not as a NullPointerException on the missing account.
            throw new MessagingException(e.getMessage());
        }

        return getRemoteFolder(account, folderName);
    }

    /**
     * Returns one page of messages without their content; a null folder yields an empty list. The
     * window's size depends on the page, but its start is always computed from the initial limit
     * plus full later pages.
     */
    private static List<? extends Message> getRemoteMessages(Folder remoteFolder, int page) throws MessagingException {
        List<? extends Message> remoteMessageArray;

        if (remoteFolder == null) return new ArrayList<>();

        final int remoteMessageCount = remoteFolder.getMessageCount();
        int offset;

        if (page == 1) {
            offset = EMAILS_LIMIT_INITIAL;
        } else {
            offset = EMAILS_LIMIT;
        }

        // Paging counts back from the newest message: page 1 takes the last 500 and later pages
        // take the next older 100 each. With 1200 messages, page 1 gives raw start 700 and range
        // 701..1200, and page 2 gives raw start 600 and range 601..700 (pages do not overlap).
        int remoteStartRaw = remoteMessageCount - EMAILS_LIMIT_INITIAL - EMAILS_LIMIT * (page - 1);

        // A window that lies wholly before message 1 means the folder is exhausted. With 550
        // messages, page 2 has raw start -50 and still reaches 50, so it returns messages 1..50;
        // page 3 has raw start -150, which ends at -50, so it returns an empty list.
        if (remoteStartRaw < 0 && offset + remoteStartRaw <= 0) {
            return new ArrayList<>();
        }

        // Message numbers are 1-based and the range is inclusive, so the clamped start is shifted
        // by one; the end is the window's own end (raw + offset), capped at the folder's count, so
        // a window partly before message 1 does not repeat the previous page.
        final int remoteStart = Math.max(0, remoteStartRaw) + 1;
        final int remoteEnd = Math.min(remoteStartRaw + offset, remoteMessageCount);

        remoteMessageArray = remoteFolder.getMessages(remoteStart, remoteEnd, null, null);

        return remoteMessageArray;
    }

    /**
     * Looks the message up by its server UID, not by sequence number.
     */
    private static Message getRemoteMessage(Folder remoteFolder, String uId) throws MessagingException {
        return remoteFolder.getMessage(uId);
    }

    /**
     * Flags and envelope cover read, answered and forwarded state plus sender, recipients,
     * subject, date and content type, which are all that the list view and delete/archive need.
     */
    private static FetchProfile getHeaderProfile() {
        FetchProfile header = new FetchProfile();
        header.add(FetchProfile.Item.FLAGS);
        header.add(FetchProfile.Item.ENVELOPE);

        return header;
    }

    /**
     * Requests the full body, which the MIME extraction in extractMessageBody and getAttachments
     * needs.
     */
    private static FetchProfile getBodyProfile() {
        FetchProfile body = new FetchProfile();
        body.add(FetchProfile.Item.BODY);

        return body;
    }

    /**
     * Wraps a single message in a one-element list so single and bulk fetches go through the same
     * folder call.
     */
    private static void fetchMessageWithProfile(Message message, FetchProfile profile, Folder remoteFolder) throws MessagingException {
        remoteFolder.fetch(Collections.singletonList(message), profile, null);
    }

    private static void fetchMessagesWithProfile(List messages, FetchProfile profile, Folder remoteFolder) throws MessagingException {
        remoteFolder.fetch(messages, profile, null);
    }

    /**
     * Returns null for a message without a sent date, and fetchEmails then drops it. With isSelf
     * set, the first To recipient is shown in place of the sender. If there is no address, or
     * reading it fails, from and fromName stay empty strings. The id is the message id turned into
     * a string.
     */
    private static MessageDetails getMessageDetails(Context context, Message message, String emailType, boolean isSelf) {
        MessageDetails details;

        if (message.getSentDate() == null) {
            details = null;
        } else {
            String from = "";
            String fromName = "";

            try {
                if (isSelf) {
                    Address[] recipients = message.getRecipients(Message.RecipientType.TO);

                    if (recipients != null && recipients.length > 0) {
                        Address fromAddress = recipients[0];
                        from = fromAddress.getAddress();
                        fromName = fromAddress.getPersonal();
                    }
                } else {
                    if (message.getFrom() != null && message.getFrom().length > 0) {
                        Address fromAddress = message.getFrom()[0];
                        from = fromAddress.getAddress();
                        fromName = fromAddress.getPersonal();
                    }
                }
            } catch (MessagingException ex) {
                ex.printStackTrace();
            }

            // The folder name is mapped to a folder type through EmailTypeHandler, and that type's
            // value is stored alongside the name in the details.
            String folderName = message.getFolder().getName();
            boolean isRead = message.isSet(Flag.SEEN);
            boolean isAnswered = message.isSet(Flag.ANSWERED);
            boolean isForwarded = message.isSet(Flag.FORWARDED);

            // The avatar URI is looked up by the chosen address, so with isSelf the recipient's
            // avatar is shown; a missing avatar is stored as null.
            Uri imgUri = ContactHelper.getAvatarUriForEmail(context, from);

            EmailTypeHandler.FOLDER_TYPE folderType = EmailTypeHandler.getFolderTypeFromFolderName(context, emailType, folderName);

            details = new MessageDetails("" + message.getId(), emailType, folderName, folderType.getValue(), message.getSubject(), message.getSentDate(), "", from, fromName, imgUri != null ? imgUri.toString() : null, isRead, isAnswered, isForwarded);
        }

        return details;
    }

    /**
     * Builds the account and asks the remote store to verify its settings, so a wrong host, port
     * or credential surfaces as an exception here.
     */
    public static void checkSettings(Context context, String emailType) throws JSONException, MessagingException, EmailAuthenticationException {
        Account account = getAccount(context, emailType);
        Store store = account.getRemoteStore();
        store.checkSettings();
    }

    /**
     * Runs the same settings check as checkSettings and then returns the account it built.
     */
    public static Account fetchSpecialFolders(Context context, String emailType) throws JSONException, MessagingException, EmailAuthenticationException {
        Account account = getAccount(context, emailType);
        Store store = account.getRemoteStore();
        store.checkSettings();

        return account;
    }

    /**
     * Takes the folder the caller opened, fetches one page of headers in a single bulk call, and
     * converts each message. The header fetch must come first, because getMessageDetails and
     * messageContainsAttachment read the sent date, addresses, flags and content type.
     */
    public static List<MessageDetails> fetchEmails(Context context, String emailType, Folder remoteFolder, int page, boolean isSelf) throws MessagingException {
        List<MessageDetails> messageDetails = new ArrayList<>();

        if (remoteFolder == null) return messageDetails;
        List<? extends Message> remoteMessageArray = getRemoteMessages(remoteFolder, page);

        FetchProfile headerProfile = getHeaderProfile();
        fetchMessagesWithProfile(remoteMessageArray, headerProfile, remoteFolder);

        for (Message message : remoteMessageArray) {
            MessageDetails messageDetail = getMessageDetails(context, message, emailType, isSelf);

            if (messageDetail != null) {
                messageDetail.setHasAttachments(messageContainsAttachment(message));
                messageDetails.add(messageDetail);
            }
        }

        return messageDetails;
    }

    /**
     * Decides from the top-level content type only: multipart/mixed or multipart/related counts as
     * having attachments, while a plain single part or multipart/alternative does not, whatever
     * the parts contain.
     */
    private static boolean messageContainsAttachment(Message message) {
        String contentType = message.getContentType();

        if (contentType.contains("multipart/mixed") || contentType.contains("multipart/related")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads only flags and envelope for one UID; archiveMessage and deleteMessage use it to get a
     * message object they can delete.
     */
    public static Message fetchMessageHeader(String uId, Folder remoteFolder) throws MessagingException {
        FetchProfile headerProfile = getHeaderProfile();

        Message message = remoteFolder.getMessage(uId);
        fetchMessageWithProfile(message, headerProfile, remoteFolder);

        return message;
    }

    /**
     * Opens folderName itself when no folder is passed in, and returns null if the settings can't
     * be parsed. When attachments is non-null, the fetched message's attachment parts are appended
     * to that caller-owned list, and the list is not cleared first.
     */
    public static Message fetchBody(Context context, String emailType, Folder remoteFolder, String folderName, String uId, List<Part> attachments) throws MessagingException {
        if (remoteFolder == null) {
            Account account;
            try {
                account = null;
                try {
                    account = EmailHelper.getAccount(context, emailType);
                } catch (EmailAuthenticationException e) {
                    // Reported as the failure it is, not as a NullPointerException below.
                    throw new MessagingException(e.getMessage());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }

            remoteFolder = getRemoteFolder(account, folderName);
        }


        Message remoteMessage = getRemoteMessage(remoteFolder, uId);

        FetchProfile bodyProfile = getBodyProfile();
        fetchMessageWithProfile(remoteMessage, bodyProfile, remoteFolder);

        if (attachments != null) {
            List<Part> bodyAttachments = getAttachments(remoteMessage);
            attachments.addAll(bodyAttachments);
        }

        return remoteMessage;
    }

    /**
     * A null message gives an empty string. Otherwise the HTML rendering wins whenever it is
     * non-empty, and the plain text is used only as a fallback.
     */
    public static String extractMessageBody(Context context, Message message) throws MessagingException {
        String messageBody;

        if (message == null) {
            messageBody = "";
        } else {
            List<Part> attachments = new ArrayList<>();
            List<Viewable> viewables;
            viewables = MessageExtractor.getViewables(message, attachments);
            final ViewableContainer container = LocalMessageExtractor.extractTextAndAttachments(context, viewables, attachments);

            String bodyText;

            if (container.html != null && !container.html.equalsIgnoreCase("")) {
                bodyText = container.html;
            } else {
                bodyText = container.text;
            }

            // Wrapping happens before sanitizing, so the sanitizer sees the complete document,
            // including the viewport meta tag and style block, and decides what survives of them.
            messageBody = HtmlSanitizer.sanitize(prepareForMobile(bodyText));
        }

        return messageBody;
    }

    /**
     * Puts the body inside a full HTML document with a device-width viewport and word-wrapping
     * styles, so long words and URLs wrap on narrow screens.
     */
    private static String prepareForMobile(String html) {
        final String head = "<html><head><meta name=\"viewport\" content=\"width=device-width\"/>" + cssStylePre() + "</head><body style=\"word-wrap: break-word; -webkit-nbsp-mode: space; -webkit-line-break: after-white-space;\" class=\"\">";
        final String end = "</body></html>";

        return head + html + end;
    }

    public static String cssStylePre() {
        return "<style type=\"text/css\"> body{word-wrap:break-word; font-family:sans-serif;}</style>";
    }

    /**
     * Calls getViewables only for its side effect of filling the list; the viewables it returns
     * are ignored. A null message yields an empty list.
     */
    public static List<Part> getAttachments(Message message) throws MessagingException {
        List<Part> attachments = new ArrayList<>();

        if (message != null) {
            MessageExtractor.getViewables(message, attachments);
        }

        return attachments;
    }

    /**
     * Fetches the content of one part into the message through the message's own folder, so that
     * folder must still be usable when this is called.
     */
    public static void fetchAttachmentContent(Message message, Part attachmentPart) throws MessagingException {
        Folder folder = message.getFolder();
        folder.fetchPart(message, attachmentPart, null);
    }

    /**
     * Picks the transport from the URI prefix, so any scheme starting with "smtp" uses
     * SmtpTransport. Any other prefix apart from "webdav" throws MessagingException.
     */
    private static synchronized Transport getTransportInstance(Context context, Account account) throws MessagingException {
        final String uri = account.getTransportUri();

        Transport transport;

        if (uri.startsWith("smtp")) {
            transport = new SmtpTransport(account, new DefaultTrustedSocketFactory(context));
        } else if (uri.startsWith("webdav")) {
            transport = new WebDavTransport(account);
        } else {
            throw new MessagingException("Unable to locate an applicable Transport for " + uri);
        }

        return transport;
    }

    /**
     * Builds the account, the transport and then the message. With isHtml the text is sent as a
     * multipart/alternative containing one text/html part; otherwise it is a single text body.
     */
    public static void sendMessage(Context context, String emailType, String from, String to, String cc, String bcc, String subject, String text, boolean isHtml) throws MessagingException, JSONException {
        Account emailAccount = null;
        try {
            emailAccount = getAccount(context, emailType);
        } catch (EmailAuthenticationException e) {
            // Reported as the failure it is, not as a NullPointerException on the missing account.
            throw new MessagingException(e.getMessage());
        }

        final Transport transport = getTransportInstance(context, emailAccount);

        Message message;

        if (isHtml) {
            message = buildHtmlMessage(from, to, cc, bcc, subject, text);
        } else {
            message = buildMessage(from, to, cc, bcc, subject, text);
        }

        // A certificate validation failure also leads to the accept/reject dialog. The message is
        // not sent in that case, so it reaches the caller like every other MessagingException.
        try {
            transport.sendMessage(message);
        } catch (CertificateValidationException cve) {
            cve.printStackTrace();
            handleCertificateValidationException(context, emailAccount, Account.CheckDirection.OUTGOING, cve);
            throw cve;
        }
    }

    public static void archiveMessage(Context context, String uId, String emailType, Folder remoteFolder) throws MessagingException {
        Message message = fetchMessageHeader(uId, remoteFolder);
        // Gmail archives a mail that leaves the inbox; elsewhere it is moved to the Archive folder.
        message.delete(EmailTypeChecker.isGmail(emailType) ? null : "Archive");
    }

    /**
     * Passes the saved deleted-folder name for this mail type to Message.delete, so where the
     * message goes depends on that setting.
     */
    public static void deleteMessage(Context context, String uId, String emailType, Folder remoteFolder) throws MessagingException {
        Message message = fetchMessageHeader(uId, remoteFolder);

        String folderNameDelete = EmailSettings.getSaved(context, emailType).getDeletedFolderName();

        message.delete(folderNameDelete);
    }

    /**
     * The dialog needs the server's certificate chain to show and to accept; without a chain only
     * the stack trace is logged.
     */
    private static void handleCertificateValidationException(Context context, Account account, Account.CheckDirection direction, CertificateValidationException cve) {
        final X509Certificate[] chain = cve.getCertChain();

        if (chain != null) {
            acceptKeyDialog(context, account, direction, R.string.account_setup_failed_dlg_certificate_message_fmt, cve);
        } else {
            cve.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread because it builds and shows an AlertDialog, so context must be an
     * Activity. The message text uses the deepest cause's message, at most two levels down: a
     * cause with its own cause gives the inner message. The dialog body lists each certificate's
     * subject, matching alternative names, issuer and SHA-1 fingerprint.
     */
    private static void acceptKeyDialog(final Context context, final Account account, final Account.CheckDirection direction, final int msgResId,
                                        final CertificateValidationException ex) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                String exMessage = "Unknown Error";

                if (ex != null) {
                    if (ex.getCause() != null) {
                        if (ex.getCause().getCause() != null) {
                            exMessage = ex.getCause().getCause().getMessage();
                        } else {
                            exMessage = ex.getCause().getMessage();
                        }
                    } else {
                        exMessage = ex.getMessage();
                    }
                }

                StringBuilder chainInfo = new StringBuilder(100);

                // If SHA-1 is unavailable, sha1 stays null and the fingerprint lines are left out,
                // while the rest of the chain details are still shown.
                MessageDigest sha1 = null;
                try {
                    sha1 = MessageDigest.getInstance("SHA-1");
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }

                final X509Certificate[] chain = ex.getCertChain();

                for (int i = 0; i < chain.length; i++) {
                    // display certificate chain information
                    chainInfo.append("Certificate chain[").append(i).append("]:\n");
                    chainInfo.append("Subject: ").append(chain[i].getSubjectDN().toString()).append("\n");

                    // display SubjectAltNames too
                    try {
                        final Collection<List<?>> subjectAlternativeNames = chain[i].getSubjectAlternativeNames();
                        if (subjectAlternativeNames != null) {
                            StringBuilder altNamesText = new StringBuilder();
                            altNamesText.append("Subject has ").append(subjectAlternativeNames.size()).append(" alternative names\n");

                            // we need these to determine which alternative Subject might be useful
                            String storeURIHost = Uri.parse(account.getStoreUri()).getHost();
                            String transportURIHost = Uri.parse(account.getTransportUri()).getHost();

                            for (List<?> subjectAlternativeName : subjectAlternativeNames) {
                                /*
                                 * The list of SubjectAltNames contains tuples
                                 * coded as a 2 element list
                                 * where the first element is a Integer and
                                 * the second the value; we are only interested
                                 * in the string-encoded alternatives here.
                                 */
                                final Integer subjectAltNameType = (Integer) subjectAlternativeName.get(0);

                                final String subjectAltName;

                                // Only RFC822, DNS, URI and IP entries are read as strings and
                                // compared; the other types are logged and skipped.
                                switch (subjectAltNameType.intValue()) {
                                    case 0:
                                        Log.w(K9.LOG_TAG, "SubjectAltName of type OtherName not supported.");
                                        continue;
                                    case 1:  // RFC822Name
                                        subjectAltName = (String) subjectAlternativeName.get(1);
                                        break;
                                    case 2:  // DNSName
                                        subjectAltName = (String) subjectAlternativeName.get(1);
                                        break;
                                    case 3:
                                        Log.w(K9.LOG_TAG, "unsupported SubjectAltName of type x400Address");
                                        continue;
                                    case 4:
                                        Log.w(K9.LOG_TAG, "unsupported SubjectAltName of type directoryName");
                                        continue;
                                    case 5:
                                        Log.w(K9.LOG_TAG, "unsupported SubjectAltName of type ediPartyName");
                                        continue;
                                    case 6:  // UniformResourceIdentifier
                                        subjectAltName = (String) subjectAlternativeName.get(1);
                                        break;
                                    case 7:  // IPAddress
                                        subjectAltName = (String) subjectAlternativeName.get(1);
                                        break;
                                    default:
                                        Log.w(K9.LOG_TAG, "unsupported SubjectAltName of unknown type");
                                        continue;
                                }

                                if (!(subjectAltName.equalsIgnoreCase(storeURIHost) || subjectAltName.equalsIgnoreCase(transportURIHost))) {
                                    // a non-matching name is only listed if it is a wildcard covering one of the hosts
                                    if (subjectAltName.startsWith("*.") && (storeURIHost.endsWith(subjectAltName.substring(2)) || transportURIHost
                                            .endsWith(subjectAltName.substring(2)))) {
                                        altNamesText.append("Subject(alt): ").append(subjectAltName).append(",...\n");
                                    }
                                    continue;
                                }
                                altNamesText.append("Subject(alt): ").append(subjectAltName).append(",...\n");
                            }
                            chainInfo.append(altNamesText);
                        }
                    } catch (Exception e1) {
                        // don't fail just because of subjectAltNames
                        Log.w(K9.LOG_TAG, "cannot display SubjectAltNames in dialog", e1);
                    }
                    chainInfo.append("Issuer: ").append(chain[i].getIssuerDN().toString()).append("\n");
                    if (sha1 != null) {
                        sha1.reset();
                        try {
                            // Hashes the DER encoding of the certificate and prints it as hex.
                            // sha1 is reset before each certificate so every digest covers only
                            // its own certificate.
                            char[] sha1sum = Hex.encodeHex(sha1.digest(chain[i].getEncoded()));
                            chainInfo.append("Fingerprint (SHA-1): ").append(new String(sha1sum)).append("\n");
                        } catch (CertificateEncodingException e) {
                            Log.e(K9.LOG_TAG, "Error while encoding certificate", e);
                        }
                    }
                }

                new AlertDialog.Builder(context).setTitle(context.getString(R.string.account_setup_failed_dlg_invalid_certificate_title))
                        .setMessage(context.getString(msgResId, exMessage) + " " + chainInfo.toString())
                        .setCancelable(true)
                        .setPositiveButton(context.getString(R.string.account_setup_failed_dlg_invalid_certificate_accept),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the first certificate in the chain, the server's
                                        // own, is stored, and only for the direction that failed.
                                        // Rejecting does nothing, so the caller's send has already
                                        // failed with the exception.
                                        acceptCertificate(account, direction, chain[0]);
                                    }
                                })
                        .setNegativeButton(context.getString(R.string.account_setup_failed_dlg_invalid_certificate_reject), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * With no content URI or known size, the size comes from the disposition's "size" parameter,
     * or stays -1 if there is none.
     */
    public static AttachmentViewInfo extractAttachmentInfo(Part part) throws MessagingException {
        return extractAttachmentInfo(part, Uri.EMPTY, -1);
    }

    private static AttachmentViewInfo extractAttachmentInfo(Part part, Uri uri, long size) throws MessagingException {
        String mimeType = part.getMimeType();

        String contentTypeHeader = MimeUtility.unfoldAndDecode(part.getContentType());
        String contentDisposition = MimeUtility.unfoldAndDecode(part.getDisposition());
        String contentId = MimeUtility.unfoldAndDecode(part.getContentId());

        // The file name comes from the disposition's filename, then from the content type's name
        // parameter. If both are missing it becomes "noname" plus an extension looked up from the
        // MIME type, for example "noname.pdf", and the part is no longer treated as a first-class
        // attachment.
        String name = MimeUtility.getHeaderParameter(contentDisposition, "filename");

        if (name == null) {
            name = MimeUtility.getHeaderParameter(contentTypeHeader, "name");
        }

        boolean firstClassAttachment = true;

        if (name == null) {
            firstClassAttachment = false;
            String extension = MimeUtility.getExtensionByMimeType(mimeType);
            name = "noname" + ((extension != null) ? "." + extension : "");
        }

        if (contentDisposition != null) {
            String dispositionType = MimeUtility.getHeaderParameter(contentDisposition, null);
            // The dispositionType must equal "inline" in full, in any case. An inline part that
            // also has a Content-ID header is not first-class.
            if (dispositionType.matches("^(?i:inline)") && part.getHeader("Content-ID") != null) {
                firstClassAttachment = false;
            }
        }

        if (size == -1) {
            long result = -1;
            String sizeParam = MimeUtility.getHeaderParameter(contentDisposition, "size");

            if (sizeParam != null) {
                try {
                    // A value that isn't a number, or doesn't fit in an int, leaves the size at
                    // -1.
                    result = Integer.parseInt(sizeParam);
                } catch (NumberFormatException e) { /* ignore */ }
            }

            size = result;
        }

        return new AttachmentViewInfo(mimeType, name, contentId, size, uri, firstClassAttachment, part);
    }

    /**
     * Accepts the fetched certificate and stores it.
     */
    private static void acceptCertificate(Account account, Account.CheckDirection direction, X509Certificate certificate) {

        try {
            // A CertificateException while storing is only printed, so the user gets no sign that
            // the acceptance did not take effect.
            account.addCertificate(direction, certificate);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a single-part plain message; the header is set first, then the body.
     */
    public static MimeMessage buildMessage(String from, String to, String cc, String bcc, String subject, String text) throws MessagingException {
        MimeMessage message = new MimeMessage();

        buildHeader(message, from, to, cc, bcc, subject);
        buildBody(message, text);

        return message;
    }

    public static MimeMessage buildHtmlMessage(String from, String to, String cc, String bcc, String subject, String text) throws MessagingException {
        MimeMessage message = new MimeMessage();

        buildHeader(message, from, to, cc, bcc, subject);
        buildHtmlBody(message, text);

        return message;
    }

    private static void buildBody(MimeMessage message, String text) throws MessagingException {
        TextBody body = buildText(text);
        MimeMessageHelper.setBody(message, body);
    }

    /**
     * Builds a multipart/alternative body holding only the text/html part; no plain-text
     * alternative is added.
     */
    private static void buildHtmlBody(MimeMessage message, String text) throws MessagingException {
        TextBody body = buildText(text);
        MimeMultipart composedMimeMessage = new MimeMultipart();
        composedMimeMessage.setSubType("alternative");
        composedMimeMessage.addBodyPart(new MimeBodyPart(body, "text/html"));
        MimeMessageHelper.setBody(message, composedMimeMessage);
    }

    /**
     * Sets the sent date to now, the sender, and at most one address each for To, Cc and Bcc; an
     * empty or null string leaves that recipient list unset. A Message-ID is generated last.
     */
    private static void buildHeader(MimeMessage message, String from, String to, String cc, String bcc, String subject) throws MessagingException {
        message.addSentDate(new Date(), false);
        message.setFrom(new Address(from));
        message.setRecipients(Message.RecipientType.TO, !StringUtils.isEmpty(to) ? new Address[]{new Address(to)} : null);
        message.setRecipients(Message.RecipientType.CC, !StringUtils.isEmpty(cc) ? new Address[]{new Address(cc)} : null);
        message.setRecipients(Message.RecipientType.BCC, !StringUtils.isEmpty(bcc) ? new Address[]{new Address(bcc)} : null);

        message.setSubject(subject);
        message.generateMessageId();
    }

    /**
     * Marks the whole text as the composed part: offset 0 with a length equal to the text length,
     * for example 0 and 42 for a 42-character text.
     */
    private static TextBody buildText(String messageText) {
        TextBody body = new TextBody(messageText);
        int composedMessageLength = messageText.length();
        int composedMessageOffset = 0;
        body.setComposedMessageLength(composedMessageLength);
        body.setComposedMessageOffset(composedMessageOffset);
        return body;
    }

    /**
     * Deletes every stored EmailBinding row, whichever mail type it belongs to.
     */
    public static void removeDBData() {
        EmailBinding.deleteAll(EmailBinding.class);
    }

    /**
     * A JSON failure while disconnecting is only printed. The broadcast still goes out with type
     * "all" and state false, so listeners treat every mail type as disconnected.
     */
    public static void removeEmails(Context context) {
        try {
            EmailSettings.disconnectAll(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent emailAuthenticated = new Intent("se.elvavia.android.actions.EMAIL_AUTHENTICATED");
        emailAuthenticated.putExtra("se.elvavia.android.extra.EMAIL_TYPE", "all");
        emailAuthenticated.putExtra("se.elvavia.android.extra.EMAIL_STATE", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(emailAuthenticated);
    }

    /**
     * Only Gmail and Outlook have an XOAUTH2 handler to reconnect; for every other mail type the
     * error is just logged.
     */
    public static void handleIOErrorForEmailType(Context context, String emailType) {
        if (EmailTypeChecker.isGmail(emailType)) {
            GMailXOAUTH2Handler gmailHandler = new GMailXOAUTH2Handler(context);
            gmailHandler.reConnect();
        } else if (EmailTypeChecker.isOutlook(emailType)) {
            OutlookXOAUTH2Handler outlookXOAUTH2Handler = new OutlookXOAUTH2Handler(context);
            outlookXOAUTH2Handler.reConnect();
        } else {
            Log.d(TAG, "Can not handleIOErrorForEmailType " + emailType);
        }
    }

    /**
     * Sends the same local broadcast as removeEmails, but for a single mail type and with the
     * state the caller passes in.
     */
    public static void connected(Context context, String emailType, boolean connected) {
        Intent emailAuthenticated = new Intent("se.elvavia.android.actions.EMAIL_AUTHENTICATED");
        emailAuthenticated.putExtra("se.elvavia.android.extra.EMAIL_TYPE", emailType);
        emailAuthenticated.putExtra("se.elvavia.android.extra.EMAIL_STATE", connected);
        LocalBroadcastManager.getInstance(context).sendBroadcast(emailAuthenticated);
    }

    /**
     * Returns the text content of the first body element with all tags removed. Null input gives
     * null, and if the XPath fails or finds no body, the input comes back unchanged.
     */
    public static String extractBodyFromHtml(String html) {
        if (html != null) {
            HtmlCleaner htmlCleaner = new HtmlCleaner();
            TagNode root = htmlCleaner.clean(html);

            Object[] foundList = new Object[0];

            try {
                foundList = root.evaluateXPath("/ body");
            } catch (XPatherException e) {
                e.printStackTrace();
            }

            if (foundList != null && foundList.length >= 1) {
                TagNode aNode = (TagNode) foundList[0];

                html = aNode.getText().toString();
            }
        }

        return html;
    }
}
