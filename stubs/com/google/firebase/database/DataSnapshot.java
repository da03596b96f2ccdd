/*
 * Stand-in for com.google.firebase.database.DataSnapshot of the Firebase Realtime Database
 * client, which no registry here serves: the value at one location of the in-memory database at
 * the moment of an event. getValue() gives fresh HashMap/ArrayList/Long/Double/String/Boolean
 * values; getValue(Class) maps them onto the class (DatabaseException on a mismatch).
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public Object getValue() {
        return ValueMapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(getValue(), valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        List<String> full = childRef.path();
        return new DataSnapshot(childRef, ValueMapper.nodeAt(node, full.subList(ref.path().size(), full.size())));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The children in the database's key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
