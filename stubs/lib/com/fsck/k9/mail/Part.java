// Stand-in for k-9 mail's com.fsck.k9.mail.Part (library not served): a MIME part (a message or
// one of its body parts), backed by a Jakarta Mail part.
package com.fsck.k9.mail;

public interface Part {
    /** Lower-case base type, e.g. "text/html". */
    String getMimeType() throws MessagingException;

    /** The raw Content-Type header, "text/plain" when absent. */
    String getContentType() throws MessagingException;

    /** The raw Content-Disposition header, or null. */
    String getDisposition() throws MessagingException;

    /** The raw Content-ID header, or null. */
    String getContentId() throws MessagingException;

    /** All values of the header, or null when it is absent. */
    String[] getHeader(String name) throws MessagingException;

    Body getBody() throws MessagingException;

    /** The Jakarta Mail part behind this one (stand-in only). */
    jakarta.mail.Part unwrap();
}
