/*
 * sanitize parses the input with HtmlCleaner, which drops PRUNED_TAGS and all comments, then clean
 * walks the tree depth-first to remove http-equiv meta tags and scripting attributes before it is
 * serialised without an XML declaration.
 */
package se.elvavia.android.helpers.k9mail.helper;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.SimpleHtmlSerializer;
import org.htmlcleaner.TagNode;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Makes mail HTML safe to show: removes scripts, plug-ins, frames, forms and refresh/redirect
 * meta tags, event-handler attributes and javascript: links; keeps the layout and styles.
 */
public class HtmlSanitizer {

    /**
     * A comma-separated list, the form setPruneTags takes; each named element is removed together
     * with its contents.
     */
    private static final String PRUNED_TAGS = "script,noscript,object,embed,applet,iframe,frame,frameset,form,input,button,textarea,select,base";

    public static String sanitize(String html) {
        CleanerProperties properties = new CleanerProperties();
        properties.setPruneTags(PRUNED_TAGS);
        properties.setOmitXmlDeclaration(true);
        properties.setOmitComments(true);
        properties.setUseCdataForScriptAndStyle(false);

        HtmlCleaner cleaner = new HtmlCleaner(properties);
        TagNode root = cleaner.clean(html);
        clean(root);

        return new SimpleHtmlSerializer(properties).getAsString(root);
    }

    private static void clean(TagNode node) {
        for (TagNode child : node.getChildTags()) {
            // Any meta tag with an http-equiv attribute goes, whatever its value, and its children
            // are not visited.
            if (child.getName().equals("meta") && child.getAttributeByName("http-equiv") != null) {
                child.removeFromTree();
                continue;
            }
            Map<String, String> kept = new HashMap<>();
            for (Map.Entry<String, String> attribute : child.getAttributes().entrySet()) {
                String name = attribute.getKey().toLowerCase(Locale.US);
                // Trimmed and lowercased only for the test, so " JavaScript:x" is caught, while
                // kept attributes keep their original case and spacing.
                String value = attribute.getValue().trim().toLowerCase(Locale.US);
                if (!name.startsWith("on") && !value.startsWith("javascript:") && !value.startsWith("vbscript:")) {
                    kept.put(attribute.getKey(), attribute.getValue());
                }
            }
            child.setAttributes(kept);
            clean(child);
        }
    }
}
