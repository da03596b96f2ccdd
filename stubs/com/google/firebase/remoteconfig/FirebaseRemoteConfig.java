/*
 * Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig, which no registry here
 * serves. The "server" values are the file remote_config_defaults.properties beside this class,
 * read from the class path by fetchAndActivate(). Until then, as with the real client without
 * in-app defaults, getString gives "" and getLong 0.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static final String VALUES_FILE = "com/google/firebase/remoteconfig/remote_config_defaults.properties";

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> activeValues = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The values come from a local file, so no fetch interval applies. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /** Reads the values file and makes its values the active ones; completes with true. */
    public Task<Boolean> fetchAndActivate() {
        Properties values = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(VALUES_FILE)) {
            if (in == null) {
                return Tasks.forException(new FileNotFoundException(VALUES_FILE + " is not on the class path"));
            }
            values.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        synchronized (this) {
            activeValues.clear();
            for (String key : values.stringPropertyNames()) {
                activeValues.put(key, values.getProperty(key));
            }
        }
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        String value = activeValues.get(key);
        return value != null ? value : "";
    }

    /** 0 when the key has no active value or the value is not a whole number. */
    public synchronized long getLong(String key) {
        String value = activeValues.get(key);
        if (value == null) {
            return 0L;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
