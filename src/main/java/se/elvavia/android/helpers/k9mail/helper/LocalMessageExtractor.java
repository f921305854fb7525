package se.elvavia.android.helpers.k9mail.helper;

import android.content.Context;
import android.text.TextUtils;

import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.Part;
import com.fsck.k9.mail.internet.MessageExtractor;
import com.fsck.k9.mail.internet.Viewable;

import org.htmlcleaner.HtmlCleaner;

import java.util.List;

/**
 * Joins the viewable parts of a message into one text and one HTML rendering.
 */
public class LocalMessageExtractor {

    /**
     * HTML parts go into the HTML as they are and into the text with their tags dropped; plain
     * parts go into the text as they are and into the HTML escaped, with line breaks kept.
     */
    public static ViewableContainer extractTextAndAttachments(Context context, List<Viewable> viewables,
                                                              List<Part> attachments) throws MessagingException {
        StringBuilder text = new StringBuilder();
        StringBuilder html = new StringBuilder();

        for (Viewable viewable : viewables) {
            String content = MessageExtractor.getTextFromPart(viewable.getPart());
            if (content == null) continue;

            if (viewable instanceof Viewable.Html) {
                html.append(content);
                text.append(new HtmlCleaner().clean(content).getText());
            } else {
                html.append("<div>").append(TextUtils.htmlEncode(content).replace("\r\n", "\n").replace("\n", "<br/>\n")).append("</div>");
                text.append(content);
            }
        }

        return new ViewableContainer(text.toString(), html.toString(), attachments);
    }
}
