// Stand-in for k-9 mail's com.fsck.k9.mail.transport.WebDavTransport (library not served):
// Exchange WebDAV sending is not available; every send fails.
package com.fsck.k9.mail.transport;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Transport;
import com.fsck.k9.mail.store.StoreConfig;

public class WebDavTransport extends Transport {
    public WebDavTransport(StoreConfig config) {
    }

    @Override
    public void sendMessage(Message message) throws MessagingException {
        throw new MessagingException("WebDAV sending is not supported");
    }
}
