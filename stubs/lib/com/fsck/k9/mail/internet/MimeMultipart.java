// Stand-in for k-9 mail's com.fsck.k9.mail.internet.MimeMultipart (library not served): a
// multipart body, backed by Jakarta Mail's MimeMultipart.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a Jakarta Mail MimeMultipart. Parts are added to it, getInputStream writes the whole
 * multipart into memory, and setOn makes it the part's content while ignoring its mimeType
 * argument.
 */
public class MimeMultipart implements Body {
    private final jakarta.mail.internet.MimeMultipart mMultipart = new jakarta.mail.internet.MimeMultipart();

    public void setSubType(String subType) throws MessagingException {
        try {
            mMultipart.setSubType(subType);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    public void addBodyPart(MimeBodyPart part) throws MessagingException {
        try {
            mMultipart.addBodyPart((jakarta.mail.BodyPart) part.unwrap());
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            mMultipart.writeTo(out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    @Override
    public void setOn(jakarta.mail.Part part, String mimeType) throws MessagingException {
        try {
            part.setContent(mMultipart);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
