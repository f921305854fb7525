package se.elvavia.android.helpers;

import android.util.Base64;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

import se.elvavia.android.exceptions.EmailAuthenticationException;
import se.elvavia.android.helpers.mail.AutodiscoverParser;

/**
 * Looks up Exchange user details through Autodiscover: an anonymous probe, then an authenticated
 * POST.
 */
public class ExchangeAutodiscoverHelper {


    /**
     * Retrieves the name of given user with given credentials
     * @param username, full username to get name from
     * @param pass, password of the user
     * @return the name
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static String getUserDisplayName(String username, String pass, String domainName)
            throws IOException, XmlPullParserException, EmailAuthenticationException {

        // Throws EmailAuthenticationException when the authenticated request answers with status
        // 400 or higher.
        Response response = getAutodiscoverResponse(username, pass, domainName);

        // get the xml from response and extract the display name from it
        AutodiscoverParser parser = new AutodiscoverParser(response);
        String displayname = parser.parse();
        return displayname;
    }

    public static String getDomainName(String username) {
        return username.substring(username.indexOf('@') + 1);
    }
    /**
     * Returns hostname for the exchange server if username and password granted access
     *
     * @param username
     * @param password
     * @return hostname for exchange server
     * @throws IOException
     * @throws XmlPullParserException
     */
    public static String getServerName(String username, String password, String domainName) throws IOException, XmlPullParserException, EmailAuthenticationException{

        //Get response
        Response response = getAutodiscoverResponse(username, password, domainName);

        // retrieve the hostname from the xml
        AutodiscoverParser parser = new AutodiscoverParser(response);
        String hostname = parser.parseServerName();

        // returns the hostname
        return hostname;
    }

    /**
     * The first request is an unauthenticated GET over http. Redirects are followed, and only the
     * https URL where they end, in the user's own domain, receives the credentials.
     */
    private static Response getAutodiscoverResponse(String username, String password, String domainName) throws IOException, EmailAuthenticationException {
        //Set client
        OkHttpClient client = new OkHttpClient();

        // create autodiscover url: the POX request below belongs to autodiscover.xml (the .svc
        // address is the SOAP service and refuses it)
        String url = "http://autodiscover." + domainName + "/autodiscover/autodiscover.xml";

        // Request for getting the url to connect to
        Request request = new Request.Builder().url(url).get().build();
        Response response;

        // client is always an OkHttpClient, so the instrumented branch is the one that runs.
        if (!(client instanceof OkHttpClient)) {
            response = client.newCall(request).execute();
        } else {
            response = OkHttp2Instrumentation.newCall(
                    client, request).execute();
        }

        // the GET's own answer is not read
        response.body().close();

        // credentials are only sent to an endpoint reached over https in the user's domain: the
        // plain first answer could redirect anywhere
        if (!response.request().isHttps() || !("." + response.request().httpUrl().host()).endsWith("." + domainName.toLowerCase())) {
            throw new IOException("Autodiscover endpoint is not served over https in " + domainName + ": " + response.request().urlString());
        }

        // This is the URL after redirects, so the POST goes to the host the redirect chain ended
        // at.
        String finalUrl = response.request().urlString();

        // set up data for http request
        MediaType XML = MediaType.parse("text/xml; charset=utf-8");
        // The username is sent as the e-mail address being looked up.
        RequestBody body = RequestBody.create(XML, getEmailBody(username));

        // set up new request
        Request.Builder requestInit = new Request.Builder().url(finalUrl)
                .header("Content-Type", "text/xml; charset=utf-8")
                .addHeader("Authorization", getB64Auth(username, password))
                .post(body);

        Request request2;
        // requestInit is always a Request.Builder, so the request is built through the
        // instrumentation.
        if (!(requestInit instanceof Request.Builder)) {
            request2 = requestInit.build();
        } else {
            request2 = OkHttp2Instrumentation.build(requestInit);
        }
        // perform second request and get response
        Response response2;
        if (!(client instanceof OkHttpClient)) {
            response2 = client.newCall(request2).execute();
        } else {
            response2 = OkHttp2Instrumentation.newCall(client, request2).execute();
        }

        // throw auth error if error code is bigger or equal to 400
        if(response2.code() >= 400) {
            response2.body().close();
            throw new EmailAuthenticationException(response2.message());
        }

        // return response
        return response2;
    }


    /**
     * Generate the base64 login header
     *
     * @param login email address to be used
     * @param pass  password to be used
     * @return the generated string
     */
    private static String getB64Auth(String login, String pass) {
        String source = login + ":" + pass;
        // HTTP Basic uses the standard Base64 alphabet ('+' and '/', not URL_SAFE), and NO_WRAP
        // keeps the header on one line. For example, "a:b" gives "Basic YTpi".
        String ret = "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        return ret;
    }

    /**
     * Generate the email autodiscover xml for a given email address
     *
     * @param email address to be added in to xml
     * @return xml string
     */
    private static String getEmailBody(String email) {
        // escape xml special characters so the address cannot alter the request document
        String escapedEmail = email == null ? null : email.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
        // A null email is concatenated as the literal text "null".
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\"><Request><EMailAddress>" + escapedEmail + "</EMailAddress><AcceptableResponseSchema>http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema></Request></Autodiscover>";
    }

}
