/*
 * Stand-in for com.google.firebase.functions.FirebaseFunctions (firebase-functions is not served
 * here): the entry point to the callable functions of one FirebaseApp. There is no network: a call
 * is handed, as JSON, to the local backend in this process (localbackend.LocalBackend), which
 * replaces the app's servers.
 */
package com.google.firebase.functions;

import com.google.firebase.FirebaseApp;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFunctions {

    private static final String DEFAULT_REGION = "us-central1";
    private static final Map<String, FirebaseFunctions> INSTANCES = new HashMap<>();

    private final FirebaseApp app;
    private final String region;

    private FirebaseFunctions(FirebaseApp app, String region) {
        this.app = app;
        this.region = region;
    }

    public static FirebaseFunctions getInstance(FirebaseApp app) {
        return getInstance(app, DEFAULT_REGION);
    }

    /** One instance per app and region, as the real SDK keeps them. */
    public static FirebaseFunctions getInstance(FirebaseApp app, String region) {
        if (app == null) {
            throw new NullPointerException("You must call FirebaseApp.initializeApp first.");
        }
        if (region == null) {
            throw new NullPointerException("region must not be null");
        }
        synchronized (INSTANCES) {
            String key = app.getName() + "|" + region;
            FirebaseFunctions functions = INSTANCES.get(key);
            if (functions == null) {
                functions = new FirebaseFunctions(app, region);
                INSTANCES.put(key, functions);
            }
            return functions;
        }
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    FirebaseApp getApp() {
        return app;
    }
}
