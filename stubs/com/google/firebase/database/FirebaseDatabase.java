// Stand-in for Firebase Realtime Database: one in-memory JSON tree per process, seeded from the
// class-path resource catalogue.json. Listener callbacks are posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Leaves are String, Long, Double or Boolean. Nodes without data, such as empty maps, are absent.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Holds the tree under the key "root": paths are "root/key/key...". */
    private final Map<String, Object> holder = new TreeMap<>();
    private final List<Map.Entry<String, ValueEventListener>> listeners = new ArrayList<>();

    private FirebaseDatabase() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("catalogue.json")) {
            write("root", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("No catalogue.json on the class path", e);
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "root");
    }

    synchronized Object read(String path) {
        return copy(find(holder, path));
    }

    /**
     * The node at a path of '/'-split keys below node, or null.
     */
    static Object find(Object node, String path) {
        for (String key : path.split("/")) {
            node = node instanceof Map ? asMap(node).get(key) : null;
        }
        return node;
    }

    /**
     * Replaces the value at path, then posts to each listener whose node's value changed (the
     * node, its ancestors, its descendants). Snapshots are copied at post time.
     */
    synchronized void write(String path, Object value) {
        Object stored = normalize(value);
        List<Object> before = new ArrayList<>();
        listeners.forEach(listener -> before.add(read(listener.getKey())));
        put(holder, path.split("/"), 0, stored);
        for (int i = 0; i < listeners.size(); i++) {
            Object after = read(listeners.get(i).getKey());
            if (!Objects.equals(before.get(i), after)) {
                post(listeners.get(i).getValue(), after);
            }
        }
    }

    /**
     * Posts the current value; if keep is set, also the value after each change.
     */
    synchronized void listen(String path, ValueEventListener listener, boolean keep) {
        if (keep) {
            listeners.add(Map.entry(path, listener));
        }
        post(listener, read(path));
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        listeners.removeIf(entry -> entry.getKey().equals(path) && entry.getValue() == listener);
    }

    private void post(ValueEventListener listener, Object value) {
        DataSnapshot snapshot = new DataSnapshot(value);
        mainHandler.post(() -> listener.onDataChange(snapshot));
    }

    private static boolean put(Map<String, Object> node, String[] keys, int from, Object value) {
        Object child = node.get(keys[from]);
        if (from < keys.length - 1) {
            Map<String, Object> map = child instanceof Map ? asMap(child) : new TreeMap<>();
            // A map left empty goes; a leaf stays if nothing was set below it.
            value = put(map, keys, from + 1, value) ? (map == child ? null : child) : map;
        }
        if (value == null) {
            node.remove(keys[from]);
        } else {
            node.put(keys[from], value);
        }
        return node.isEmpty();
    }

    /**
     * Stores values as Firebase does: whole numbers as Long, other numbers as Double, maps (and
     * org.json objects) as subtrees. Null and maps without data give null.
     */
    private static Object normalize(Object value) {
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Map<String, Object> map = new TreeMap<>();
            json.keys().forEachRemaining(key -> map.put(key, json.opt(key)));
            return normalize(map);
        } else if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>();
            ((Map<?, ?>) value).forEach((key, child) -> map.put(String.valueOf(key), normalize(child)));
            map.values().removeIf(Objects::isNull);
            return map.isEmpty() ? null : map;
        } else if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value == JSONObject.NULL) {
            return null;
        }
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> map = new TreeMap<>();
        asMap(value).forEach((key, child) -> map.put(key, copy(child)));
        return map;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }
}
