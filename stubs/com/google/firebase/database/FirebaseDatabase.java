/*
 * Stand-in for com.google.firebase.database.FirebaseDatabase of the Firebase Realtime Database
 * client, which no registry here serves. Each FirebaseApp (the real one, from firebase-common) has
 * its own database, held in memory and keyed by the app's name: the default app and the one named
 * "secondary" hold different data. Nothing is stored on disk.
 */
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final String appName;

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        this.appName = app.getName();
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        if (app == null) {
            throw new NullPointerException("Provided FirebaseApp must not be null.");
        }
        FirebaseDatabase database = INSTANCES.get(app.getName());
        if (database == null || database.app != app) {
            database = new FirebaseDatabase(app);
            INSTANCES.put(app.getName(), database);
        }
        return database;
    }

    /**
     * Empties every app's database and silences every listener on them. Tests call it between
     * tests, and the start example calls it before it starts.
     */
    public static void clearAll() {
        MemoryTree.clearAll();
    }

    public FirebaseApp getApp() {
        return app;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        if (path == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in FirebaseDatabase#getReference()");
        }
        return getReference().child(path);
    }

    /** The data lives in memory only; there is nothing to persist. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    String appName() {
        return appName;
    }

    MemoryTree tree() {
        return MemoryTree.forApp(appName);
    }
}
