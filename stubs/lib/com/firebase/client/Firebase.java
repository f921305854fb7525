// Stand-in for the Firebase Android client 2.x (com.firebase.client): a reference to a place in the
// realtime database. The server can't be had, so the data lives in this process (see Repo).
package com.firebase.client;

import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A place in one database, {@code <root URL>/<path>}. Writes apply at once and listeners hear of them on
 * the main looper, as with the real client's local events.
 */
public class Firebase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long sLastPushTime;
    private static final int[] sLastRandom = new int[12];

    private final String mRoot;
    private final Repo mRepo;
    private final List<String> mPath;

    /** A reference from a URL such as {@code https://flo.firebaseio.local/users/abc}. */
    public Firebase(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        mRoot = slash < 0 ? url : url.substring(0, slash);
        mRepo = Repo.get(mRoot);
        mPath = slash < 0 ? Collections.<String>emptyList() : split(Collections.<String>emptyList(), url.substring(slash));
    }

    private Firebase(String root, List<String> path) {
        mRoot = root;
        mRepo = Repo.get(root);
        mPath = path;
    }

    /** The real client needs this before any reference; the stand-in keeps nothing of it. */
    public static void setAndroidContext(Context context) {
    }

    public Firebase child(String pathString) {
        return new Firebase(mRoot, split(mPath, pathString));
    }

    /** A child with a new unique key that sorts after every key pushed before it. */
    public Firebase push() {
        return child(nextPushKey());
    }

    /** The last part of the path; null at the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** Writes a value, a Map, a List or a POJO (mapped by Jackson); null removes. */
    public void setValue(Object value) {
        mRepo.write(Collections.singletonMap(mPath, value));
    }

    /** Sets each child path (it may hold slashes) to its value in one step. */
    public void updateChildren(Map<String, Object> children) {
        Map<List<String>, Object> updates = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) updates.put(split(mPath, e.getKey()), e.getValue());
        mRepo.write(updates);
    }

    public void removeValue() {
        setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mRepo.register(new Repo.Registration(this, listener, null));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mRepo.register(new Repo.Registration(this, null, listener));
        return listener;
    }

    /** Tells the listener the current value once. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(this, mRepo.read(mPath));
        Repo.post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    public void removeEventListener(ValueEventListener listener) {
        mRepo.unregister(mPath, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mRepo.unregister(mPath, listener);
    }

    /**
     * Signs in with a custom token: a JWT whose payload names the user as {@code d.uid} (Firebase's token
     * generator) or {@code uid}. The signature isn't checked; a token that can't be read, or has expired,
     * is refused.
     */
    public void authWithCustomToken(final String token, final AuthResultHandler handler) {
        String uid = null;
        try {
            JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
            JSONObject data = claims.optJSONObject("d");
            uid = data != null ? data.optString("uid", null) : claims.optString("uid", null);
            if (claims.optLong("exp", Long.MAX_VALUE) < System.currentTimeMillis() / 1000) uid = null;
        } catch (Exception e) {
            // unreadable: refused below
        }
        final AuthData auth = uid == null ? null : new AuthData(uid);
        mRepo.mAuth = auth;
        Repo.post(new Runnable() {
            @Override
            public void run() {
                if (auth != null) handler.onAuthenticated(auth);
                else handler.onAuthenticationError(new FirebaseError("Invalid token"));
            }
        });
    }

    /** Who this database's client is signed in as, or null. */
    public AuthData getAuth() {
        return mRepo.mAuth;
    }

    public void unauth() {
        mRepo.mAuth = null;
    }

    List<String> path() {
        return mPath;
    }

    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(mRoot);
        for (String key : mPath) url.append('/').append(key);
        return url.toString();
    }

    private static List<String> split(List<String> base, String pathString) {
        List<String> path = new ArrayList<>(base);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) path.add(checkKey(key));
        }
        return Collections.unmodifiableList(path);
    }

    /** Keys may not hold . # $ [ ] (the real client refuses them too). */
    static String checkKey(String key) {
        if (key.matches(".*[.#$\\[\\]].*")) throw new FirebaseException("Invalid key: " + key, null);
        return key;
    }

    /** Firebase's push id: 8 characters of time in milliseconds, then 12 random ones counted up within a millisecond. */
    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now == sLastPushTime) {
            int i = 11;
            while (i >= 0 && sLastRandom[i] == 63) sLastRandom[i--] = 0;
            if (i >= 0) sLastRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) sLastRandom[i] = RANDOM.nextInt(64);
        }
        sLastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < 12; i++) key[8 + i] = PUSH_CHARS.charAt(sLastRandom[i]);
        return new String(key);
    }

    /** Told the result of {@link #authWithCustomToken}. */
    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }
}
