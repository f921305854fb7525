// Stand-in for k-9 mail's com.fsck.k9.mail.Body (library not served): content that can be put
// into a MIME part (TextBody, MimeMultipart).
package com.fsck.k9.mail;

import java.io.InputStream;

public interface Body {
    /** The decoded content. */
    InputStream getInputStream() throws MessagingException;

    /** Installs this content into the Jakarta Mail part with the given MIME type. */
    void setOn(jakarta.mail.Part part, String mimeType) throws MessagingException;
}
