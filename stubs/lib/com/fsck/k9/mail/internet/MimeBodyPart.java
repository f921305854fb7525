// Stand-in for k-9 mail's com.fsck.k9.mail.internet.MimeBodyPart (library not served): one part
// of a MIME message, backed by a Jakarta Mail part.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;

public class MimeBodyPart implements Part {
    private final jakarta.mail.Part mPart;

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        mPart = new jakarta.mail.internet.MimeBodyPart();
        body.setOn(mPart, mimeType);
    }

    /** Wraps a part of a received message (stand-in only). */
    public MimeBodyPart(jakarta.mail.Part part) {
        mPart = part;
    }

    @Override
    public String getMimeType() {
        return MimeUtility.mimeTypeOf(mPart);
    }

    @Override
    public String getContentType() {
        return MimeUtility.contentTypeOf(mPart);
    }

    @Override
    public String getDisposition() {
        return MimeUtility.firstHeader(mPart, "Content-Disposition");
    }

    @Override
    public String getContentId() {
        return MimeUtility.firstHeader(mPart, "Content-ID");
    }

    @Override
    public String[] getHeader(String name) {
        return MimeUtility.headerOf(mPart, name);
    }

    @Override
    public Body getBody() {
        return MimeUtility.bodyOf(mPart);
    }

    @Override
    public jakarta.mail.Part unwrap() {
        return mPart;
    }
}
