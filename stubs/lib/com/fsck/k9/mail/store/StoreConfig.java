// Stand-in for k-9 mail's com.fsck.k9.mail.store.StoreConfig (library not served): the account
// settings a store and transport read (the app's k9mail.Account implements it).
package com.fsck.k9.mail.store;

import com.fsck.k9.mail.NetworkType;

public interface StoreConfig {
    String getStoreUri();

    String getTransportUri();

    boolean subscribedFoldersOnly();

    boolean useCompression(NetworkType type);

    String getInboxFolderName();

    String getOutboxFolderName();

    String getDraftsFolderName();

    void setDraftsFolderName(String name);

    void setTrashFolderName(String name);

    void setSpamFolderName(String name);

    void setSentFolderName(String name);

    void setAutoExpandFolderName(String name);

    void setInboxFolderName(String name);

    int getMaximumAutoDownloadMessageSize();

    boolean allowRemoteSearch();

    boolean isRemoteSearchFullText();

    boolean isPushPollOnConnect();

    int getDisplayCount();

    int getIdleRefreshMinutes();
}
