/*
 * Part of the stand-in for the Firebase Realtime Database client (com.google.firebase.database),
 * which no registry here serves: the data of one FirebaseApp's database, held in memory, and the
 * value listeners on it. One tree per app name. Writes may come from any thread (the local backend
 * writes from its HTTP threads): every read and write synchronizes on the tree. Listeners are
 * called on the main looper with the value at their path, once when added and then after every
 * write that changes that value.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class MemoryTree {

    private static final Map<String, MemoryTree> TREES = new HashMap<>();

    private static final String INFO = ".info";

    private static final Object INFO_NODE = Collections.unmodifiableSortedMap(
            new TreeMap<String, Object>(Collections.singletonMap("connected", (Object) Boolean.TRUE)));

    private Object root;

    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final DatabaseReference ref;
        final ValueEventListener listener;
        final boolean once;
        volatile boolean active = true;

        Registration(DatabaseReference ref, ValueEventListener listener, boolean once) {
            this.ref = ref;
            this.listener = listener;
            this.once = once;
        }
    }

    private MemoryTree() {
    }

    static MemoryTree forApp(String appName) {
        synchronized (TREES) {
            MemoryTree tree = TREES.get(appName);
            if (tree == null) {
                tree = new MemoryTree();
                TREES.put(appName, tree);
            }
            return tree;
        }
    }

    /** Drops every tree and silences every listener on them. */
    static void clearAll() {
        synchronized (TREES) {
            for (MemoryTree tree : TREES.values()) {
                synchronized (tree) {
                    for (Registration r : tree.registrations) {
                        r.active = false;
                    }
                    tree.registrations.clear();
                    tree.root = null;
                }
            }
            TREES.clear();
        }
    }

    synchronized Object read(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(INFO)) {
            // The in-memory database is always connected: .info/connected reads true.
            return ValueMapper.nodeAt(INFO_NODE, path.subList(1, path.size()));
        }
        return ValueMapper.nodeAt(root, path);
    }

    /** Applies every write (path to node, null deletes) as one change, then notifies. */
    synchronized void write(Map<List<String>, Object> writes) {
        Object before = root;
        Object after = root;
        for (Map.Entry<List<String>, Object> e : writes.entrySet()) {
            after = ValueMapper.setAt(after, e.getKey(), 0, e.getValue());
        }
        root = after;
        if (before == after) {
            return;
        }
        for (Registration r : registrations) {
            List<String> path = r.ref.path();
            if (r.once || (!path.isEmpty() && path.get(0).equals(INFO))) {
                continue;
            }
            Object newNode = ValueMapper.nodeAt(after, path);
            if (!Objects.equals(ValueMapper.nodeAt(before, path), newNode)) {
                deliver(r, newNode);
            }
        }
    }

    synchronized void addListener(DatabaseReference ref, ValueEventListener listener, boolean once) {
        Registration r = new Registration(ref, listener, once);
        registrations.add(r);
        deliver(r, read(ref.path()));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.ref.path().equals(path) && r.listener.equals(listener)) {
                r.active = false;
                it.remove();
            }
        }
    }

    private synchronized void removeRegistration(Registration r) {
        registrations.remove(r);
    }

    private void deliver(final Registration r, Object node) {
        final DataSnapshot snapshot = new DataSnapshot(r.ref, node);
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (!r.active) {
                    return;
                }
                if (r.once) {
                    r.active = false;
                    removeRegistration(r);
                }
                r.listener.onDataChange(snapshot);
            }
        });
    }

    static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
