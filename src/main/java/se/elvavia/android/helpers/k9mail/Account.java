/*
 * Holds one mail account's settings: server store and transport URIs, folder names, identities,
 * and display and download limits. It implements StoreConfig, and getRemoteStore passes the
 * account itself to the K-9 mail library. Most accessors lock on the instance. Trash, spam and
 * sent folder names live in the static specialFolders map keyed by emailType, so every Account
 * with the same emailType shares them. Email and name are read from and written to the first entry
 * of the identities list, which the constructor always fills.
 */
package se.elvavia.android.helpers.k9mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.NetworkType;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.ssl.LocalKeyStore;
import com.fsck.k9.mail.store.RemoteStore;
import com.fsck.k9.mail.store.StoreConfig;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import se.elvavia.android.R;

public class Account implements BaseAccount, StoreConfig {
    // Special folder names
    public static final String INBOX = "INBOX";
    public static final String OUTBOX = "OUTBOX";
    public final static String IDENTITY_DESCRIPTION_KEY = "description";
    public final static String IDENTITY_NAME_KEY = "name";
    public final static String IDENTITY_EMAIL_KEY = "email";
    public static final String TAG = Account.class.getSimpleName();
    /**
     * Shared by all instances and created by the first constructor call. Keys are the emailType
     * followed by ":trash", ":spam" or ":sent", so an emailType of "work" stores its sent folder
     * under "work:sent".
     */
    public static HashMap<String, String> specialFolders;
    // Auto expand folder name
    private String mAutoExpandFolderName;
    private String mInboxFolderName;
    private boolean subscribedFoldersOnly;
    private int maximumAutoDownloadMessageSize;
    // External search provider
    private boolean mAllowRemoteSearch;
    private boolean mRemoteSearchFullText;
    private final Map<NetworkType, Boolean> compressionMap = new ConcurrentHashMap<NetworkType, Boolean>();
    private String mUuid;
    private int mDisplayCount;
    private int mIdleRefreshMinutes;
    private boolean mPushPollOnConnect;
    private String mTransportUri;
    private String mDescription;
    private String emailType;
    private String mDraftsFolderName;
    private String mTrashFolderName;
    private String mSpamFolderName;
    private String mSentFolderName;
    private String mArchiveFolderName;
    private String mStoreUri;
    private List<Identity> identities;
    private int mAccountNumber;
    private Context mContext;

    /**
     * Constructs a new Account.
     */
    public Account( Context context, String emailType ) {
        // The folder-name getters and setters are instance methods, so a constructor has always
        // run before them and the map exists when they use it.
        if( specialFolders == null ) {
            specialFolders = new HashMap<String, String>();
        }
        mContext = context;
        // Generated anew on each construction. loadIdentities prefixes every preference key with
        // this value, so it finds only keys written under this same UUID.
        mUuid = UUID.randomUUID().toString();
        this.emailType = emailType;
        mIdleRefreshMinutes = 24;
        mPushPollOnConnect = true;
        mDisplayCount = K9.DEFAULT_VISIBLE_LIMIT;
        mAccountNumber = -1;
        mAutoExpandFolderName = INBOX;
        mInboxFolderName = INBOX;
        subscribedFoldersOnly = false;

        maximumAutoDownloadMessageSize = 32768;

        mAllowRemoteSearch = false;
        mRemoteSearchFullText = false;
        // Exactly one identity is added here, with signature use on and its signature and
        // description taken from string resources. This gives the index-0 accessors an element;
        // its email and name are only filled by setEmail and setName.
        identities = new ArrayList<Identity>();
        Identity identity = new Identity();
        identity.setSignatureUse(true);
        identity.setSignature(context.getString(R.string.default_signature));
        identity.setDescription(context.getString(R.string.default_identity_description));
        identities.add(identity);
    }

    @Override
    public synchronized String getStoreUri() {
        return mStoreUri;
    }

    public synchronized void setStoreUri( String storeUri ) {
        this.mStoreUri = storeUri;
    }

    @Override
    public synchronized String getTransportUri() {
        return mTransportUri;
    }

    public synchronized void setTransportUri( String transportUri ) {
        this.mTransportUri = transportUri;
    }

    @Override
    public synchronized boolean subscribedFoldersOnly() {
        return subscribedFoldersOnly;
    }

    @Override
    public synchronized boolean useCompression( NetworkType type ) {
        Boolean useCompression = compressionMap.get(type);
        // A missing entry counts as compression enabled, so a network type never put in
        // compressionMap returns true.
        return useCompression == null ? true : useCompression;
    }

    @Override
    public synchronized String getInboxFolderName() {
        return mInboxFolderName;
    }

    @Override
    public synchronized String getOutboxFolderName() {
        // Fixed to the OUTBOX constant; there is no setter for it.
        return OUTBOX;
    }

    @Override
    public synchronized String getDraftsFolderName() {
        return mDraftsFolderName;
    }

    @Override
    public synchronized void setDraftsFolderName( String name ) {
        mDraftsFolderName = name;
    }

    @Override
    public synchronized void setTrashFolderName( String name ) {
        // Writes to the shared static map under "<emailType>:trash", changing the trash name for
        // every Account of the same emailType. getTrashFolderName returns null until this has been
        // called for that emailType.
        Account.specialFolders.put(emailType + ":trash", name);
    }

    public synchronized String getTrashFolderName() {
        return Account.specialFolders.get(emailType + ":trash");
    }

    @Override
    public synchronized void setSpamFolderName( String name ) {
        Account.specialFolders.put(emailType + ":spam", name);
    }

    public synchronized String getSpamFolderName() {
        return Account.specialFolders.get(emailType + ":spam");
    }

    @Override
    public synchronized void setSentFolderName( String name ) {
        Account.specialFolders.put(emailType + ":sent", name);
    }

    public synchronized String getSentFolderName() {
        return Account.specialFolders.get(emailType + ":sent");
    }

    @Override
    public synchronized void setAutoExpandFolderName( String name ) {
        mAutoExpandFolderName = name;
    }

    @Override
    public void setInboxFolderName( String name ) {
        mInboxFolderName = name;
    }

    @Override
    public synchronized int getMaximumAutoDownloadMessageSize() {
        return maximumAutoDownloadMessageSize;
    }

    @Override
    public boolean allowRemoteSearch() {
        return mAllowRemoteSearch;
    }

    @Override
    public boolean isRemoteSearchFullText() {
        return false;
    }

    @Override
    public synchronized boolean isPushPollOnConnect() {
        return mPushPollOnConnect;
    }

    @Override
    public synchronized int getDisplayCount() {
        return mDisplayCount;
    }

    @Override
    public synchronized int getIdleRefreshMinutes() {
        return mIdleRefreshMinutes;
    }

    @Override
    public synchronized String getEmail() {
        // Delegates to the first identity, which the constructor always adds.
        return identities.get(0).getEmail();
    }

    @Override
    public synchronized void setEmail( String email ) {
        identities.get(0).setEmail(email);
    }

    @Override
    public synchronized String getDescription() {
        return mDescription;
    }

    @Override
    public synchronized void setDescription( String description ) {
        this.mDescription = description;
    }

    @Override
    public String getUuid() {
        return mUuid;
    }

    /**
     * Builds an identity list from preferences without touching the identities field. It reads
     * numbered keys such as "<uuid>.email.0", then ".1", and so on, keeping each index that has an
     * email and stopping at the first that lacks one. With email.0 and email.1 present and email.2
     * absent, the loop runs three times and returns two identities. If email.0 is absent, the scan
     * ends at once even when email.1 exists.
     */
    private synchronized List<Identity> loadIdentities( SharedPreferences prefs ) {
        List<Identity> newIdentities = new ArrayList<Identity>();
        int ident = 0;
        boolean gotOne = false;
        do {
            // Cleared on each pass so the loop ends at the first index whose email is missing,
            // even if its name or signature keys exist.
            gotOne = false;
            String name = prefs.getString(mUuid + ".name." + ident, null);
            String email = prefs.getString(mUuid + ".email." + ident, null);
            boolean signatureUse = prefs.getBoolean(mUuid + ".signatureUse." + ident, true);
            String signature = prefs.getString(mUuid + ".signature." + ident, null);
            String description = prefs.getString(mUuid + ".description." + ident, null);
            String replyTo = prefs.getString(mUuid + ".replyTo." + ident, null);
            if( email != null ) {
                Identity identity = new Identity();
                identity.setName(name);
                identity.setEmail(email);
                identity.setSignatureUse(signatureUse);
                identity.setSignature(signature);
                identity.setDescription(description);
                identity.setReplyTo(replyTo);
                newIdentities.add(identity);
                gotOne = true;
            }
            ident++;
        }
        while( gotOne );
        // Fallback for preferences without numbered identities: one identity is built from the
        // unnumbered keys. The result is therefore never empty, though that identity's email may
        // be null.
        if( newIdentities.isEmpty() ) {
            String name = prefs.getString(mUuid + ".name", null);
            String email = prefs.getString(mUuid + ".email", null);
            boolean signatureUse = prefs.getBoolean(mUuid + ".signatureUse", true);
            String signature = prefs.getString(mUuid + ".signature", null);
            Identity identity = new Identity();
            identity.setName(name);
            identity.setEmail(email);
            identity.setSignatureUse(signatureUse);
            identity.setSignature(signature);
            // With no stored description, the email doubles as the description.
            identity.setDescription(email);
            newIdentities.add(identity);
        }
        return newIdentities;
    }

    public synchronized int getAccountNumber() {
        return mAccountNumber;
    }

    public synchronized String getName() {
        return identities.get(0).getName();
    }

    public synchronized void setName( String name ) {
        identities.get(0).setName(name);
    }

    /**
     * Retrieves the RemoteStore instance for this account.
     *
     * @return The retrieved RemoteStore instance.
     * @throws com.fsck.k9.mail.MessagingException
     */
    public Store getRemoteStore() throws MessagingException {
        // Hands this account, as its StoreConfig, to the library's RemoteStore factory along with
        // the context kept from construction.
        return RemoteStore.getInstance(mContext, this);
    }

    /**
     * Add a new certificate for the incoming or outgoing server to the local key store.
     */
    public void addCertificate( CheckDirection direction, X509Certificate certificate ) throws CertificateException {
        Uri uri;
        // INCOMING takes the URI from the store URI; OUTGOING, and a null direction, take it from
        // the transport URI. LocalKeyStore files the certificate under that URI's host and port,
        // and a URI with no explicit port gives -1 from getPort.
        if( direction == CheckDirection.INCOMING ) {
            uri = Uri.parse(getStoreUri());
        } else {
            uri = Uri.parse(getTransportUri());
        }
        LocalKeyStore localKeyStore = LocalKeyStore.getInstance();
        localKeyStore.addCertificate(uri.getHost(), uri.getPort(), certificate);
    }

    /**
     * Selects which server URI addCertificate reads the host and port from.
     */
    public enum CheckDirection {
        INCOMING,
        OUTGOING
    }
}
