// Stand-in for k-9 mail's com.fsck.k9.mail.store.RemoteStore (library not served): an IMAP or
// POP3 store, backed by a Jakarta Mail store; one connected store per store URI.
package com.fsck.k9.mail.store;

import android.content.Context;

import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.ServerSettings;
import com.fsck.k9.mail.Store;
import com.fsck.k9.mail.ssl.DefaultTrustedSocketFactory;
import org.eclipse.angus.mail.imap.IMAPFolder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.mail.Session;

/**
 * Keeps one store per store URI for the whole process; each getInstance call swaps in the latest
 * config. connected() logs in lazily and again after the connection drops. checkSettings closes
 * the store first so that it forces a fresh login. Only IMAP folders report special-use
 * attributes, so for other stores no folder names are recorded.
 */
public class RemoteStore extends Store {
    private static final Map<String, RemoteStore> sStores = new HashMap<>();
    private final ServerSettings mServer;
    private final DefaultTrustedSocketFactory mSocketFactory;
    private final Map<String, Folder> mFolders = new HashMap<>();
    private StoreConfig mConfig;
    private jakarta.mail.Store mStore;

    private RemoteStore(Context context, StoreConfig config) throws MessagingException {
        mServer = ServerSettings.decode(config.getStoreUri());
        mSocketFactory = new DefaultTrustedSocketFactory(context);
    }

    public static String createStoreUri(ServerSettings server) {
        return server.toUri();
    }

    public static synchronized Store getInstance(Context context, StoreConfig config) throws MessagingException {
        RemoteStore store = sStores.get(config.getStoreUri());
        if (store == null) {
            store = new RemoteStore(context, config);
            sStores.put(config.getStoreUri(), store);
        }
        store.mConfig = config;
        return store;
    }

    /** Logs in afresh and records the special-use folders (\Trash, \Sent, \Junk, \Drafts) in the config. */
    @Override
    public synchronized void checkSettings() throws MessagingException {
        close();
        try {
            for (jakarta.mail.Folder folder : connected().getDefaultFolder().list("*")) {
                if (!(folder instanceof IMAPFolder)) continue;
                List<String> attributes = Arrays.asList(((IMAPFolder) folder).getAttributes());
                String name = folder.getFullName();
                if (attributes.contains("\\Trash")) mConfig.setTrashFolderName(name);
                if (attributes.contains("\\Sent")) mConfig.setSentFolderName(name);
                if (attributes.contains("\\Junk")) mConfig.setSpamFolderName(name);
                if (attributes.contains("\\Drafts")) mConfig.setDraftsFolderName(name);
            }
        } catch (jakarta.mail.MessagingException e) {
            throw mSocketFactory.wrap(e);
        }
    }

    @Override
    public synchronized Folder getFolder(String name) throws MessagingException {
        jakarta.mail.Store store = connected();
        Folder folder = mFolders.get(name);
        if (folder == null) {
            try {
                folder = new Folder(store.getFolder(name));
            } catch (jakarta.mail.MessagingException e) {
                throw mSocketFactory.wrap(e);
            }
            mFolders.put(name, folder);
        }
        return folder;
    }

    private jakarta.mail.Store connected() throws MessagingException {
        if (mStore != null && mStore.isConnected()) return mStore;
        // Cached Folder wrappers belong to the dropped connection, so they are cleared before a
        // new store is opened.
        mFolders.clear();
        try {
            mStore = Session.getInstance(mSocketFactory.properties(mServer)).getStore(mServer.protocol());
            mStore.connect(mServer.host, mServer.port, mServer.username, mServer.password);
            return mStore;
        } catch (jakarta.mail.MessagingException e) {
            mStore = null;
            throw mSocketFactory.wrap(e);
        }
    }

    private void close() {
        try {
            if (mStore != null) mStore.close();
        } catch (jakarta.mail.MessagingException ignored) {
        }
        mStore = null;
    }
}
