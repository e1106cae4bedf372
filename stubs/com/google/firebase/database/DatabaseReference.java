// Stand-in for Firebase Realtime Database: a path into the in-memory tree of FirebaseDatabase.
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /**
     * The node at a path of one or more '/'-split keys below this one.
     */
    public DatabaseReference child(String pathString) {
        if (pathString.matches(".*[.#$\\[\\]].*")) {
            throw new IllegalArgumentException("Invalid Firebase Database path: " + pathString);
        }
        String childPath = path;
        for (String key : pathString.split("/")) {
            childPath += key.isEmpty() ? "" : "/" + key;
        }
        return new DatabaseReference(database, childPath);
    }

    /**
     * Replaces the node's value; null or an empty map deletes it. Any thread may call it.
     */
    public void setValue(Object value) {
        database.write(path, value);
    }

    /**
     * The listener gets the current value, then the value after each change of this node.
     */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, false);
    }

    /**
     * The listener gets no more changes of this node.
     */
    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    /**
     * References to the same node are equal.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && path.equals(((DatabaseReference) other).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
