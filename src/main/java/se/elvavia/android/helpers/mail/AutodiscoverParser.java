package se.elvavia.android.helpers.mail;

import android.util.Xml;

import com.squareup.okhttp.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads an Exchange Autodiscover (POX, response schema 2006a) reply: the user's display name and
 * the mail server. An error or redirect reply gives null.
 */
public class AutodiscoverParser {

    private final Response response;
    private String body;

    public AutodiscoverParser(Response response) {
        this.response = response;
    }

    /**
     * @return the text of User/DisplayName, or null.
     */
    public String parse() throws IOException, XmlPullParserException {
        XmlPullParser parser = parser();
        boolean inUser = false;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("User")) {
                inUser = true;
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("User")) {
                inUser = false;
            } else if (event == XmlPullParser.START_TAG && inUser && parser.getName().equals("DisplayName")) {
                return parser.nextText().trim();
            }
        }
        return null;
    }

    /**
     * @return the Server of the EXPR (outside) protocol entry, else of the EXCH entry, or null.
     */
    public String parseServerName() throws IOException, XmlPullParserException {
        XmlPullParser parser = parser();
        String type = null;
        String exch = null;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) continue;
            if (parser.getName().equals("Type")) {
                type = parser.nextText().trim();
            } else if (parser.getName().equals("Server")) {
                String server = parser.nextText().trim();
                if ("EXPR".equals(type)) return server;
                if ("EXCH".equals(type)) exch = server;
            }
        }
        return exch;
    }

    private XmlPullParser parser() throws IOException, XmlPullParserException {
        if (body == null) {
            body = response.body().string();
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        return parser;
    }
}
