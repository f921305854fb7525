// Stand-in for k-9 mail's com.fsck.k9.mail.Transport (library not served): sends messages.
package com.fsck.k9.mail;

public abstract class Transport {
    public static String createTransportUri(ServerSettings server) {
        return server.toUri();
    }

    public abstract void sendMessage(Message message) throws MessagingException;
}
