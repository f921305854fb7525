// Stand-in for the Firebase Android client 2.x (com.firebase.client): the data at a place at one moment.
package com.firebase.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An unchanging copy of a place's data, read as plain Java values or mapped onto a POJO by Jackson. */
public class DataSnapshot {
    private final Firebase mRef;
    private final Object mValue;

    DataSnapshot(Firebase ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public boolean exists() {
        return mValue != null;
    }

    /** The value as String, Long, Double, Boolean, Map or List (keys 0..n-1), or null. */
    public Object getValue() {
        return plain(mValue);
    }

    /**
     * The value mapped onto a class by Jackson, as the real client does: {@code @JsonIgnore} is honoured, an
     * unknown property throws FirebaseException ("Failed to bounce to type"). Null when there is no data.
     */
    public <T> T getValue(Class<T> valueType) {
        try {
            return Repo.MAPPER.convertValue(plain(mValue), valueType);
        } catch (IllegalArgumentException e) {
            throw new FirebaseException("Failed to bounce to type", e);
        }
    }

    public DataSnapshot child(String path) {
        Firebase ref = mRef.child(path);
        return new DataSnapshot(ref, Repo.valueAt(mValue, ref.path().subList(mRef.path().size(), ref.path().size())));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }

    /** Maps become HashMaps, or Lists when their keys are mostly the indexes 0..n-1. */
    private static Object plain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<?, ?> map = (Map<?, ?>) value;
        Map<String, Object> copy = new HashMap<>();
        int max = -1;
        boolean indexes = true;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            Integer index = Repo.asIndex((String) e.getKey());
            indexes &= index != null && index >= 0;
            if (index != null) max = Math.max(max, index);
            copy.put((String) e.getKey(), plain(e.getValue()));
        }
        if (!indexes || max >= 2 * map.size()) return copy;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i <= max; i++) list.add(copy.get(String.valueOf(i)));
        return list;
    }
}
