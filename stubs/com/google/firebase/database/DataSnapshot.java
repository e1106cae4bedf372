// Stand-in for Firebase Realtime Database: a copy of a node's value, taken at post time.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * String, Long, Double, Boolean, a Map of String to those (nested), or null for no data.
     */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(getValue());
    }

    /**
     * The value, unchecked, as the indicator's type, e.g. Map<String, Long> for whole numbers.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return (T) getValue();
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.find(value, path) != null;
    }
}
