package se.elvavia.android.helpers.k9mail.helper;

import com.fsck.k9.mail.Part;

import java.util.List;

/**
 * The showable text of a message, as plain text and as HTML, with its attachments.
 */
public class ViewableContainer {
    public final String text;
    public final String html;
    public final List<Part> attachments;

    public ViewableContainer(String text, String html, List<Part> attachments) {
        this.text = text;
        this.html = html;
        this.attachments = attachments;
    }
}
