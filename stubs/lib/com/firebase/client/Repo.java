// Stand-in for the Firebase realtime database server: one in-process tree a root URL, and its listeners.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data of one database: a tree of sorted maps with String, Long, Double and Boolean leaves. A write
 * copies the maps on its path only, so an older root stays a true snapshot; after the write every
 * listener whose part differs is told on the main looper, as the real client does.
 */
final class Repo {
    /** Jackson as Firebase 2.x configures it: unknown properties fail, {@code @JsonIgnore} honoured. */
    static final ObjectMapper MAPPER = new ObjectMapper();

    /** Firebase's key order: keys that are 32-bit integers first, by number, then the others as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asIndex(a), y = asIndex(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null || y != null) return x != null ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private static final Map<String, Repo> REPOS = new HashMap<>();

    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mData;
    AuthData mAuth;

    static synchronized Repo get(String root) {
        Repo repo = REPOS.get(root);
        if (repo == null) {
            repo = new Repo();
            REPOS.put(root, repo);
        }
        return repo;
    }

    /** Drops every database with its listeners and auth (between tests). */
    static synchronized void clear() {
        for (Repo repo : REPOS.values()) {
            for (Registration r : repo.mRegistrations) r.mActive = false;
        }
        REPOS.clear();
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    synchronized Object read(List<String> path) {
        return valueAt(mData, path);
    }

    /** Sets each path to its value (null removes) in one step, then tells the listeners. */
    synchronized void write(Map<List<String>, Object> updates) {
        Object old = mData;
        for (Map.Entry<List<String>, Object> u : updates.entrySet()) {
            mData = setIn(mData, u.getKey(), 0, normalize(MAPPER.valueToTree(u.getValue())));
        }
        for (Registration r : mRegistrations) r.dispatch(old, mData, false);
    }

    synchronized void register(Registration r) {
        mRegistrations.add(r);
        r.dispatch(null, mData, true);
    }

    synchronized void unregister(List<String> path, Object listener) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.mRef.path().equals(path) && (r.mValue == listener || r.mChild == listener)) {
                r.mActive = false;
                it.remove();
            }
        }
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = setIn(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    /** JSON as the database keeps it: objects and arrays become sorted maps, no nulls or empty maps. */
    private static Object normalize(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) return null;
        if (n.isContainerNode()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            Iterator<Map.Entry<String, JsonNode>> fields = n.fields();
            for (int i = 0; n.isArray() && i < n.size(); i++) putIfSet(map, String.valueOf(i), normalize(n.get(i)));
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> f = fields.next();
                putIfSet(map, Firebase.checkKey(f.getKey()), normalize(f.getValue()));
            }
            return map.isEmpty() ? null : map;
        }
        if (n.isBoolean()) return n.booleanValue();
        if (n.isIntegralNumber() || n.isNumber() && n.doubleValue() == Math.rint(n.doubleValue())) {
            return n.longValue();
        }
        if (n.isNumber()) return n.doubleValue();
        return n.asText();
    }

    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    static Integer asIndex(String key) {
        try {
            return Integer.valueOf(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** One listener at one place. Inactive once removed, so events already posted are dropped. */
    static final class Registration {
        final Firebase mRef;
        final ValueEventListener mValue;
        final ChildEventListener mChild;
        volatile boolean mActive = true;

        Registration(Firebase ref, ValueEventListener value, ChildEventListener child) {
            mRef = ref;
            mValue = value;
            mChild = child;
        }

        /** Posts what changed at this place between two roots, or all of it on the first load. */
        void dispatch(Object oldRoot, Object newRoot, boolean first) {
            final Object before = valueAt(oldRoot, mRef.path());
            final Object after = valueAt(newRoot, mRef.path());
            if (!first && (before == null ? after == null : before.equals(after))) return;
            if (mValue != null) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mActive) mValue.onDataChange(new DataSnapshot(mRef, after));
                    }
                });
                return;
            }
            Map<?, ?> was = before instanceof Map ? (Map<?, ?>) before : new TreeMap<>();
            Map<?, ?> now = after instanceof Map ? (Map<?, ?>) after : new TreeMap<>();
            for (Map.Entry<?, ?> e : was.entrySet()) {
                if (!now.containsKey(e.getKey())) postChild(2, (String) e.getKey(), e.getValue(), null);
            }
            String previous = null;
            for (Map.Entry<?, ?> e : now.entrySet()) {
                Object old = was.get(e.getKey());
                if (old == null) postChild(0, (String) e.getKey(), e.getValue(), previous);
                else if (!old.equals(e.getValue())) postChild(1, (String) e.getKey(), e.getValue(), previous);
                previous = (String) e.getKey();
            }
        }

        /** kind: 0 added, 1 changed, 2 removed. */
        private void postChild(final int kind, String key, Object value, final String previous) {
            final DataSnapshot snapshot = new DataSnapshot(mRef.child(key), value);
            post(new Runnable() {
                @Override
                public void run() {
                    if (!mActive) return;
                    if (kind == 0) mChild.onChildAdded(snapshot, previous);
                    else if (kind == 1) mChild.onChildChanged(snapshot, previous);
                    else mChild.onChildRemoved(snapshot);
                }
            });
        }
    }
}
