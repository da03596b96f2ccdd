/*
 * Stand-in for com.google.firebase.database.DatabaseReference of the Firebase Realtime Database
 * client, which no registry here serves: a location in one app's in-memory database. Writes are
 * applied before the call returns (from any thread), their Tasks are already complete, and value
 * listeners hear the change on the main thread. References are equal when app and path are.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseReference {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    List<String> path() {
        return path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        List<String> full = new ArrayList<>(path);
        full.addAll(parsePath(pathString, path.isEmpty()));
        return new DatabaseReference(database, Collections.unmodifiableList(full));
    }

    /** A child with a new unique key; keys sort in the order they were made. Nothing is written. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        writes.put(writable(path), ValueMapper.toNode(value));
        database.tree().write(writes);
        return Tasks.forResult(null);
    }

    /** Each key is a path below this location (it may hold '/'); a null value deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        if (update == null) {
            throw new NullPointerException("Can't pass null for argument 'update' in updateChildren()");
        }
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> full = new ArrayList<>(path);
            full.addAll(parsePath(e.getKey(), path.isEmpty()));
            writes.put(writable(full), ValueMapper.toNode(e.getValue()));
        }
        database.tree().write(writes);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(final CompletionListener listener) {
        setValue(null);
        if (listener != null) {
            MemoryTree.postToMain(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, DatabaseReference.this);
                }
            });
        }
    }

    /** Fires now (on the main thread) and after every change of the value here, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree().addListener(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree().addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        database.tree().removeListener(path, listener);
    }

    /** Everything is in memory and always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    /**
     * For the local backend only (not an API of the real client): a fresh copy of the value here,
     * as DataSnapshot.getValue() gives it, or null; read at once, on any thread.
     */
    public Object readNow() {
        return ValueMapper.toPlain(database.tree().read(path));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DatabaseReference)) {
            return false;
        }
        DatabaseReference other = (DatabaseReference) o;
        return database.appName().equals(other.database.appName()) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * database.appName().hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("memory://").append(database.appName());
        for (String segment : path) {
            sb.append('/').append(segment);
        }
        return path.isEmpty() ? sb.append('/').toString() : sb.toString();
    }

    private static List<String> writable(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            throw new DatabaseException("Invalid write location: /" + String.join("/", path));
        }
        return path;
    }

    /** Splits a path on '/', dropping empty parts; ".info" may only begin a path from the root. */
    private static List<String> parsePath(String pathString, boolean fromRoot) {
        List<String> segments = new ArrayList<>();
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            boolean info = fromRoot && segments.isEmpty() && segment.equals(".info");
            if (!info) {
                try {
                    ValueMapper.validateKey(segment);
                } catch (DatabaseException e) {
                    throw new DatabaseException("Invalid Firebase Database path: " + pathString
                            + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            segments.add(segment);
        }
        return segments;
    }

    private static synchronized String nextPushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = RANDOM.nextInt(64);
            }
        } else {
            // Same millisecond: count up, so the new key still sorts after the last one.
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(id);
    }
}
