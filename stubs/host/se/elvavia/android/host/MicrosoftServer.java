// Stand-in for Microsoft's sign-in and Exchange Autodiscover services:
// - https://localhost:3444/common/oauth2/v2.0/token (R.string.outlook_login): OAuth2 token endpoint
//   for Outlook.com, grants authorization_code and refresh_token, answers with an access token, a
//   refresh token and an OpenID id token naming the account;
// - https://autodiscover.<domain>:3444/autodiscover/autodiscover.xml (the same server; stubs/host/hosts
//   and flo.p12 name autodiscover.flo-exchange.test): POX Autodiscover (response schema 2006a)
//   behind HTTP Basic auth, naming the user and the mail server;
// - http://autodiscover.<domain>/autodiscover/autodiscover.xml: the HTTP redirect to that https
//   address on the same host, reached through a proxy that this class installs as the JVM's
//   ProxySelector for http to autodiscover.* hosts (the network's DNS, as far as the phone can tell).
// Certificate: stubs/host/flo.p12 (CN=localhost), which the test JVM trusts. One a process.
package se.elvavia.android.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;


public final class MicrosoftServer {
    public static final int PORT = 3444;
    private static MicrosoftServer sRunning;

    /** Exchange accounts: e-mail → {password, display name}. */
    public final Map<String, String[]> exchangeAccounts = new ConcurrentHashMap<>();
    /** The host Autodiscover names as the Exchange mail server (EXPR). */
    public volatile String exchangeServer = "127.0.0.1";
    /** Access tokens handed out, newest last, with the account they are for. */
    public final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Told each access token handed out and its account (the Outlook.com mail host takes it as the password). */
    public final List<BiConsumer<String, String>> tokenListeners = new CopyOnWriteArrayList<>();

    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>();
    private final HttpsServer mHttps;
    private final HttpServer mHttp;
    private final ProxySelector mPreviousProxySelector;

    public static synchronized MicrosoftServer start() throws Exception {
        if (sRunning == null) sRunning = new MicrosoftServer();
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.mHttps.stop(0);
            sRunning.mHttp.stop(0);
            ProxySelector.setDefault(sRunning.mPreviousProxySelector);
        }
        sRunning = null;
    }

    private MicrosoftServer() throws Exception {
        mHttps = bind();
        mHttps.setHttpsConfigurator(new HttpsConfigurator(FloCloudServer.tls()));
        mHttps.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mHttps.start();

        // plain http: only the Autodiscover redirect, reached as a proxy for autodiscover.* hosts
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean known = exchange.getRequestURI().getPath().equalsIgnoreCase("/autodiscover/autodiscover.xml");
                if (known) exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestURI().getHost() + ":" + PORT + "/autodiscover/autodiscover.xml");
                exchange.sendResponseHeaders(known ? 302 : 404, -1);
                exchange.close();
            }
        });
        mHttp.start();
        mPreviousProxySelector = ProxySelector.getDefault();
        final Proxy autodiscover = new Proxy(Proxy.Type.HTTP, mHttp.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("http".equals(uri.getScheme()) && uri.getHost() != null && uri.getHost().startsWith("autodiscover.")) {
                    return Collections.singletonList(autodiscover);
                }
                return mPreviousProxySelector != null ? mPreviousProxySelector.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The fixed port may be held a while by another test run on this machine: wait for it (up to a minute). */
    private static HttpsServer bind() throws Exception {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (java.net.BindException e) {
                if (attempt >= 60) throw e;
                Thread.sleep(1000);
            }
        }
    }

    /** What the sign-in page redirects with once the user signed in as email: an authorization code. */
    public String signIn(String email) {
        String code = "code-" + UUID.randomUUID();
        mCodes.put(code, email);
        return code;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        int status = 404;
        String type = "application/json";
        String reply = "{\"error\":\"not_found\"}";
        if (path.equals("/common/oauth2/v2.0/token") && exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = form(body);
            String email = "authorization_code".equals(form.get("grant_type")) ? mCodes.remove(String.valueOf(form.get("code")))
                    : "refresh_token".equals(form.get("grant_type")) ? mRefreshTokens.remove(String.valueOf(form.get("refresh_token"))) : null;
            if (email == null) {
                status = 400;
                reply = "{\"error\":\"invalid_grant\"}";
            } else {
                status = 200;
                reply = tokens(email);
            }
        } else if (path.equalsIgnoreCase("/autodiscover/autodiscover.xml") && exchange.getRequestMethod().equals("POST")) {
            type = "text/xml; charset=utf-8";
            String[] account = basicAuth(exchange.getRequestHeaders().getFirst("Authorization"));
            String[] known = account == null ? null : exchangeAccounts.get(account[0]);
            if (known == null || !known[0].equals(account[1])) {
                status = 401;
                reply = "";
            } else {
                status = 200;
                reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">"
                        + "<Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a\">"
                        + "<User><DisplayName>" + known[1] + "</DisplayName><EMailAddress>" + account[0] + "</EMailAddress></User>"
                        + "<Account><AccountType>email</AccountType><Action>settings</Action>"
                        + "<Protocol><Type>EXCH</Type><Server>mbx01.internal</Server></Protocol>"
                        + "<Protocol><Type>EXPR</Type><Server>" + exchangeServer + "</Server></Protocol>"
                        + "<Protocol><Type>WEB</Type></Protocol></Account></Response></Autodiscover>";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A new access token for the account, as a finished sign-in hands the app one. */
    public String accessToken(String email) {
        String access = "access-" + UUID.randomUUID();
        accessTokens.put(access, email);
        for (BiConsumer<String, String> listener : tokenListeners) listener.accept(access, email);
        return access;
    }

    private String tokens(String email) {
        String access = accessToken(email);
        String refresh = "refresh-" + UUID.randomUUID();
        mRefreshTokens.put(refresh, email);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"preferred_username\":\"" + email + "\"}").getBytes(StandardCharsets.UTF_8)) + ".";
        return "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + access + "\",\"refresh_token\":\""
                + refresh + "\",\"id_token\":\"" + idToken + "\"}";
    }

    private static String[] basicAuth(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        return pair.length == 2 ? pair : null;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }
}
