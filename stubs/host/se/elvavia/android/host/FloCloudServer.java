// Stand-in for the Flo cloud API (https://{R.string.flo}): users, tokens, Facebook
// sign-in, Firebase credentials, password resets and asset storage, kept in memory while it runs.
package se.elvavia.android.host;

import android.util.Base64;

import com.firebase.client.Firebase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The Flo cloud API on https://localhost, port 443 (R.string.flo) with the certificate stubs/host/flo.p12, which
 * the test JVM trusts (pom argLine). Errors answer {"error":"<FloError name>"}. On sign-up it writes the
 * user's node users/{firebase uid} into the Firebase stand-in, as the real service does.
 * One a process: {@link #start} and {@link #stop} (tests stop it in @After to free the port).
 */
public final class FloCloudServer {
    public static final int PORT = 443;
    private static final String BASE = "https://localhost";
    private static final String KEYSTORE = "stubs/host/flo.p12";
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private static FloCloudServer sRunning;

    /** The Facebook accounts the Graph API knows: access token → {email, first name, surname}. */
    public final Map<String, String[]> facebookAccounts = new ConcurrentHashMap<>();
    /** The e-mail addresses (or user ids) that asked for a password reset, in order. */
    public final List<String> passwordResets = Collections.synchronizedList(new ArrayList<String>());
    /** When set, the next request is answered 500 with this error name (one the app may not know); then cleared. */
    public volatile String nextError;
    /** While set, every request is hung up on without an answer (a transport error for the app). */
    public volatile boolean hangUp;
    /** When true, PUTs of asset bytes are answered 500 SERVER_ERROR. */
    public volatile boolean refusePuts;

    private final String mFirebaseRoot;
    private final HttpsServer mServer;
    private final Map<String, User> mUsers = new ConcurrentHashMap<>(); // by e-mail
    private final Map<String, User> mTokens = new ConcurrentHashMap<>(); // access token → user
    private final Map<String, Asset> mAssets = new ConcurrentHashMap<>();

    /** Starts the server, whose sign-ups write into the database at firebaseRoot (R.string.firebase). */
    public static synchronized FloCloudServer start(String firebaseRoot) throws Exception {
        if (sRunning == null) sRunning = new FloCloudServer(firebaseRoot);
        return sRunning;
    }

    public static synchronized void stop() {
        if (sRunning != null) sRunning.mServer.stop(0);
        sRunning = null;
    }

    private FloCloudServer(String firebaseRoot) throws Exception {
        mFirebaseRoot = firebaseRoot;
        facebookAccounts.put("facebook-stand-in-token", new String[]{"fb.user@example.com", "Face", "Book"});
        mServer = bind();
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
    }

    /** Server-side TLS with the certificate of stubs/host/flo.p12, which the test JVM trusts (the stand-in servers share it). */
    static SSLContext tls() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** The port may be held for a while by a test run in another process on this machine: wait for it (30 s). */
    private static HttpsServer bind() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
            } catch (BindException e) {
                if (i == 150) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** Registers a verified user as POST /api/users does; for tests and StartApp. Returns the cloud user id. */
    public String addUser(String email, String password, String firstname, String surname) {
        return createUser(email, password, firstname, surname, true).mId;
    }

    /** The bytes PUT for an asset, or null. */
    public byte[] assetBytes(String assetId) {
        Asset asset = mAssets.get(assetId);
        return asset == null ? null : asset.mBytes;
    }

    /** Whether an access token is valid now. */
    public boolean isTokenValid(String token) {
        return token != null && mTokens.containsKey(token);
    }

    private void answer(HttpExchange exchange) throws IOException {
        if (hangUp) {
            exchange.close();
            return;
        }
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        try {
            String error = nextError;
            nextError = null;
            if (error != null) throw new ApiError(500, error);
            Object result = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath().split("/"),
                    query(exchange.getRequestURI().getRawQuery()), exchange);
            if (result instanceof Asset) {
                type = ((Asset) result).mContentType;
                body = ((Asset) result).mBytes;
            } else {
                body = result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            status = e.mStatus;
            body = ("{\"error\":\"" + e.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{\"error\":\"SERVER_ERROR\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** path: "", then the segments. */
    private Object route(String method, String[] path, Map<String, String> q, HttpExchange exchange) throws Exception {
        String route = method + " " + String.join("/", path).replaceFirst("^/api/users/(?!password)[^/]+", "/api/users/{id}");
        switch (route) {
            case "POST /api/users": {
                JSONObject json = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
                User user = createUser(json.optString("email"), json.optString("password"),
                        json.optString("firstname"), json.optString("surname"), false);
                return new JSONObject().put("token", newToken(user)).put("user", userUrl(user));
            }
            case "GET /api/auth": // sign-out; a sign-in posts its credentials as a form, out of the URL
                if (mTokens.remove(require(q, "token", "EMPTY_TOKEN")) == null) throw new ApiError(401, "INVALID_TOKEN");
                return new JSONObject();
            case "POST /api/auth":
                return signIn(signInUser(query(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8))));
            case "GET /api/facebook/auth": {
                String[] account = facebookAccounts.get(require(q, "auth", "EMPTY_TOKEN"));
                if (account == null) throw new ApiError(401, "INVALID_TOKEN");
                User user = mUsers.get(account[0]);
                return signIn(user != null ? user : createUser(account[0], UUID.randomUUID().toString(), account[1], account[2], true));
            }
            case "DELETE /api/users/password": {
                User user = mUsers.get(require(q, "email", "EMPTY_EMAIL"));
                if (user == null) throw new ApiError(404, "USER_DOES_NOT_EXIST");
                passwordResets.add(user.mEmail);
                return new JSONObject();
            }
            case "GET /api/users/{id}/firebase": {
                User user = authorise(path[3], q);
                return new JSONObject().put("firebase_token", firebaseToken(user)).put("firebase_uid", user.mFirebaseUid)
                        .put("firebase_url", mFirebaseRoot).put("firebase_user", mFirebaseRoot + "/users/" + user.mFirebaseUid);
            }
            case "GET /api/users/{id}/token":
                return new JSONObject().put("token", newToken(authorise(path[3], q)));
            case "DELETE /api/users/{id}/password":
                passwordResets.add(authorise(path[3], q).mId);
                return new JSONObject();
            case "GET /api/users/{id}/asset/upload": {
                authorise(path[3], q);
                Asset asset = new Asset(require(q, "md5", "SERVER_ERROR"), q.get("filename"));
                mAssets.put(asset.mId, asset);
                // As the real service: the entity's asset node, marked uploaded by the app after the PUT.
                Map<String, Object> node = new HashMap<>();
                node.put("filename", q.get("filename"));
                node.put("mime", asset.mContentType);
                node.put("uploaded", false);
                new Firebase(mFirebaseRoot).child(require(q, "type", "SERVER_ERROR") + "s")
                        .child(require(q, "entityid", "SERVER_ERROR")).child("assets").child(asset.mId).setValue(node);
                return new JSONObject().put("assetid", asset.mId).put("url", BASE + "/assets/" + asset.mId)
                        .put("content_type", asset.mContentType);
            }
            case "GET /api/users/{id}/asset/download": {
                authorise(path[3], q);
                Asset asset = mAssets.get(require(q, "assetid", "SERVER_ERROR"));
                if (asset == null || asset.mBytes == null) throw new ApiError(404, "PERMISSION_DENIED");
                return new JSONObject().put("url", BASE + "/assets/" + asset.mId);
            }
            default:
                Asset asset = path.length == 3 && path[1].equals("assets") ? mAssets.get(path[2]) : null;
                if (asset != null && method.equals("PUT")) {
                    if (refusePuts) throw new ApiError(500, "SERVER_ERROR");
                    byte[] bytes = IOUtils.toByteArray(exchange.getRequestBody());
                    String md5 = Base64.encodeToString(DigestUtils.md5(bytes), Base64.NO_WRAP);
                    if (!md5.equals(asset.mMd5) || !md5.equals(exchange.getRequestHeaders().getFirst("Content-MD5"))) {
                        throw new ApiError(400, "PERMISSION_DENIED");
                    }
                    asset.mBytes = bytes;
                    return "";
                }
                if (asset != null && asset.mBytes != null && method.equals("GET")) return asset;
                throw new ApiError(404, "SERVER_ERROR");
        }
    }

    private synchronized User createUser(String email, String password, String firstname, String surname, boolean verified) {
        if (email.isEmpty()) throw new ApiError(400, "EMPTY_EMAIL");
        if (password.isEmpty()) throw new ApiError(400, "EMPTY_PASSWORD");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "INVALID_EMAIL");
        if (mUsers.containsKey(email)) throw new ApiError(409, "EMAIL_ALREADY_REGISTERED");
        User user = new User(email, password);
        mUsers.put(email, user);
        Map<String, Object> node = new HashMap<>();
        node.put("email", email);
        node.put("firstname", firstname);
        node.put("surname", surname);
        node.put("verified", verified);
        new Firebase(mFirebaseRoot).child("users").child(user.mFirebaseUid).setValue(node);
        return user;
    }

    private User signInUser(Map<String, String> q) {
        User user = mUsers.get(require(q, "email", "EMPTY_EMAIL"));
        String password = require(q, "password", "EMPTY_PASSWORD");
        if (user == null) throw new ApiError(404, "USER_DOES_NOT_EXIST");
        if (!user.mPassword.equals(password)) throw new ApiError(401, "INVALID_PASSWORD");
        return user;
    }

    private JSONObject signIn(User user) throws Exception {
        return new JSONObject().put("refresh_token", UUID.randomUUID().toString()).put("token", newToken(user))
                .put("user", userUrl(user)).put("userid", user.mId);
    }

    /** The user whose id is in the path, if the auth token is theirs. */
    private User authorise(String userId, Map<String, String> q) {
        User user = mTokens.get(require(q, "auth", "EMPTY_TOKEN"));
        if (user == null) throw new ApiError(401, "INVALID_TOKEN");
        if (!user.mId.equals(userId)) throw new ApiError(403, "PERMISSION_DENIED");
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, user);
        return token;
    }

    /** The user's Firebase-credentials URL (E5): it carries its own authorisation. */
    private String userUrl(User user) {
        return BASE + "/api/users/" + user.mId + "/firebase?auth=" + newToken(user);
    }

    /** A custom token as Firebase's token generator makes it: a JWT whose payload holds d.uid. */
    private static String firebaseToken(User user) throws Exception {
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        String claims = new JSONObject().put("v", 0).put("iat", System.currentTimeMillis() / 1000)
                .put("d", new JSONObject().put("uid", user.mFirebaseUid)).toString();
        return Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8), flags) + ".stand-in";
    }

    private static String require(Map<String, String> q, String name, String error) {
        String value = q.get(name);
        if (value == null || value.isEmpty()) throw new ApiError(400, error);
        return value;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static final class User {
        final String mId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        final String mFirebaseUid = "flo:" + mId;
        final String mEmail;
        final String mPassword;

        User(String email, String password) {
            mEmail = email;
            mPassword = password;
        }
    }

    private static final class Asset {
        final String mId = UUID.randomUUID().toString();
        final String mMd5;
        final String mContentType;
        volatile byte[] mBytes;

        Asset(String md5, String filename) {
            mMd5 = md5;
            String guess = filename == null ? null : URLConnection.guessContentTypeFromName(filename);
            mContentType = guess != null ? guess : "application/octet-stream";
        }
    }

    /** An answer {"error": name} with an HTTP status. */
    private static final class ApiError extends RuntimeException {
        final int mStatus;

        ApiError(int status, String floError) {
            super(floError);
            mStatus = status;
        }
    }
}
