// Stand-in for k-9 mail's com.fsck.k9.mail.internet.MimeUtility (library not served): header
// helpers, over Jakarta Mail's MimeUtility and ParameterList.
package com.fsck.k9.mail.internet;

import android.webkit.MimeTypeMap;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.ParameterList;
import jakarta.mail.internet.ParseException;

/**
 * Header helpers that fall back instead of throwing. Undecodable encoded words are returned only
 * unfolded. A missing or unparsable parameter gives null. A Content-Type that is missing or fails
 * to read counts as "text/plain". A failed header read gives null.
 */
public class MimeUtility {
    /** Null gives null. */
    public static String unfoldAndDecode(String s) {
        if (s == null) return null;
        String unfolded = jakarta.mail.internet.MimeUtility.unfold(s);
        try {
            return jakarta.mail.internet.MimeUtility.decodeText(unfolded);
        } catch (UnsupportedEncodingException e) {
            return unfolded;
        }
    }

    /**
     * The named parameter of a header value such as {@code attachment; filename="a.pdf"}; with a
     * null name the leading value ("attachment"). Null when the header or parameter is absent.
     */
    public static String getHeaderParameter(String header, String name) {
        if (header == null) return null;
        int semicolon = header.indexOf(';');
        if (name == null) return (semicolon < 0 ? header : header.substring(0, semicolon)).trim();
        if (semicolon < 0) return null;
        try {
            return new ParameterList(header.substring(semicolon)).get(name.toLowerCase(Locale.US));
        } catch (ParseException e) {
            return null;
        }
    }

    /** Null when the type is unknown. */
    public static String getExtensionByMimeType(String mimeType) {
        return mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType.toLowerCase(Locale.US));
    }

    /* Part accessors shared by Message and MimeBodyPart (stand-in only). */

    public static String contentTypeOf(jakarta.mail.Part part) {
        try {
            String type = part.getContentType();
            return type != null ? type : "text/plain";
        } catch (jakarta.mail.MessagingException e) {
            return "text/plain";
        }
    }

    public static String mimeTypeOf(jakarta.mail.Part part) {
        try {
            return new ContentType(contentTypeOf(part)).getBaseType().toLowerCase(Locale.US);
        } catch (ParseException e) {
            return "text/plain";
        }
    }

    public static Body bodyOf(final jakarta.mail.Part part) {
        return new Body() {
            @Override
            public InputStream getInputStream() throws MessagingException {
                try {
                    return part.getInputStream();
                } catch (jakarta.mail.MessagingException | IOException e) {
                    throw new MessagingException(e.getMessage(), e);
                }
            }

            @Override
            public void setOn(jakarta.mail.Part target, String mimeType) throws MessagingException {
                // A body from bodyOf can only be read; placing it on another part always fails,
                // unlike a body that was built in memory.
                throw new MessagingException("A received body can not be moved");
            }
        };
    }

    public static String[] headerOf(jakarta.mail.Part part, String name) {
        try {
            return part.getHeader(name);
        } catch (jakarta.mail.MessagingException e) {
            return null;
        }
    }

    public static String firstHeader(jakarta.mail.Part part, String name) {
        String[] values = headerOf(part, name);
        return values == null || values.length == 0 ? null : values[0];
    }
}
