// Stand-in for k-9 mail's com.fsck.k9.mail.internet.TextBody (library not served): a text body,
// written as UTF-8.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextBody implements Body {
    private final String mText;
    private int mComposedMessageLength;
    private int mComposedMessageOffset;

    public TextBody(String text) {
        mText = text;
    }

    /** Kept like k-9 does; only its message view uses it. */
    public void setComposedMessageLength(int length) {
        mComposedMessageLength = length;
    }

    public void setComposedMessageOffset(int offset) {
        mComposedMessageOffset = offset;
    }

    @Override
    public InputStream getInputStream() {
        return new ByteArrayInputStream(mText.getBytes(StandardCharsets.UTF_8));
    }

    /** mimeType null or "text/plain" gives plain text, "text/html" gives HTML. */
    @Override
    public void setOn(jakarta.mail.Part part, String mimeType) throws MessagingException {
        String subType = mimeType == null ? "plain" : mimeType.substring(mimeType.indexOf('/') + 1);
        try {
            ((jakarta.mail.internet.MimePart) part).setText(mText, "UTF-8", subType);
        } catch (jakarta.mail.MessagingException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }
}
