// Stand-in for k-9 mail's com.fsck.k9.mail.internet.MessageExtractor (library not served): walks
// a message's MIME tree into the text parts to show and the attachments.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Multipart;

public class MessageExtractor {
    /**
     * Text parts become viewables (of a multipart/alternative only the HTML one when there is
     * one); parts with a file name or an attachment disposition, and all others, are appended to
     * attachments.
     */
    public static List<Viewable> getViewables(Part part, List<Part> attachments) throws MessagingException {
        List<Viewable> viewables = new ArrayList<>();
        try {
            collect(part.unwrap(), viewables, attachments);
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
        return viewables;
    }

    /** The decoded text of a text part. */
    public static String getTextFromPart(Part part) throws MessagingException {
        try {
            Object content = part.unwrap().getContent();
            return content instanceof String ? (String) content : null;
        } catch (jakarta.mail.MessagingException | IOException e) {
            throw new MessagingException(e.getMessage(), e);
        }
    }

    private static void collect(jakarta.mail.Part part, List<Viewable> viewables, List<Part> attachments)
            throws jakarta.mail.MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            if (part.isMimeType("multipart/alternative")) {
                jakarta.mail.Part chosen = multipart.getBodyPart(0);
                for (int i = 0; i < multipart.getCount(); i++) {
                    jakarta.mail.Part child = multipart.getBodyPart(i);
                    if (child.isMimeType("text/html") || child.isMimeType("multipart/*")) chosen = child;
                }
                collect(chosen, viewables, attachments);
            } else {
                for (int i = 0; i < multipart.getCount(); i++) {
                    collect(multipart.getBodyPart(i), viewables, attachments);
                }
            }
        } else if (part.isMimeType("text/*") && part.getFileName() == null
                && !jakarta.mail.Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            MimeBodyPart wrapped = new MimeBodyPart(part);
            viewables.add(part.isMimeType("text/html") ? new Viewable.Html(wrapped) : new Viewable.Text(wrapped));
        } else {
            attachments.add(new MimeBodyPart(part));
        }
    }
}
