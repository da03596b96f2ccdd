/*
 * Part of the local backend, which replaces the app's servers here: its reads and writes of the two
 * databases the app uses (the default app's user data and the "secondary" app's device data), made
 * through the database stand-in's normal API on the same in-memory trees, and the facts it
 * computes from them (who owns or shares a device, the current plan).
 */
package localbackend;

import com.dalrenor.configuration.EnvConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

    static final String DEVICE_APP = "secondary";
    static final String OWNER = "owner";
    static final String SHARED = "shared";

    private Store() {
    }

    static FirebaseDatabase deviceDb() {
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance(DEVICE_APP));
    }

    static FirebaseDatabase userDb() {
        return FirebaseDatabase.getInstance(FirebaseApp.getInstance());
    }

    static Object read(FirebaseDatabase db, String path) {
        return db.getReference(path).readNow();
    }

    @SuppressWarnings("unchecked")
    static HashMap<String, Object> readMap(FirebaseDatabase db, String path) {
        Object value = read(db, path);
        return value instanceof Map ? new HashMap<>((Map<String, Object>) value) : null;
    }

    /** One atomic write of several locations; keys are paths from the root, null deletes. */
    static void write(FirebaseDatabase db, Map<String, Object> update) {
        if (!update.isEmpty()) {
            db.getReference().updateChildren(update);
        }
    }

    /** A new key, unique and ordered, as push() makes them. */
    static String newKey(FirebaseDatabase db, String path) {
        return db.getReference(path).push().getKey();
    }

    // region paths
    static String ref(String name) {
        String trimmed = name;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return trimmed;
    }

    static String userDevices(String uid) {
        return ref(EnvConfig.user2tata_ref) + "/" + uid + "/tataList";
    }

    static String userEntry(String uid, String serial) {
        return userDevices(uid) + "/" + serial;
    }

    static String devices() {
        return ref(EnvConfig.tataList_ref);
    }

    static String device(String serial) {
        return devices() + "/" + serial;
    }

    static String clearData(String serial) {
        return device(serial) + "/clearData";
    }

    static String sharedData(String serial, String uid) {
        return device(serial) + "/sharedData/" + uid;
    }

    static String sharedLinks(String serial) {
        return device(serial) + "/sharedLink";
    }

    static String dongles(String serial) {
        return device(serial) + "/userList";
    }

    static String alert(String serial) {
        return ref(EnvConfig.tata2sessions_ref) + "/" + serial + "/alert";
    }

    static String associations(String serial) {
        return "associations/" + serial;
    }

    static String currentPlan(String uid) {
        return "subscriptions/users/" + uid + "/current";
    }

    static String userProfile(String uid) {
        return ref(EnvConfig.userList_ref) + "/" + uid;
    }
    // endregion

    /**
     * The role an entry of user2tata gives, read as the app reads it: active as a Boolean or as
     * "true" in any case, role possibly missing (""). Null when the entry is missing or inactive.
     */
    @SuppressWarnings("unchecked")
    static String activeRole(Object entry) {
        if (entry instanceof Boolean) {
            return (Boolean) entry ? "" : null;
        }
        if (!(entry instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) entry;
        Object active = map.get("active");
        boolean isActive = active instanceof Boolean ? (Boolean) active
                : active instanceof String && Boolean.parseBoolean((String) active);
        if (!isActive) {
            return null;
        }
        Object role = map.get("role");
        return role instanceof String ? (String) role : "";
    }

    /** The role of this user for this device, or null when the user has no active entry. */
    static String roleOf(String uid, String serial) {
        if (uid == null || serial == null) {
            return null;
        }
        return activeRole(read(deviceDb(), userEntry(uid, serial)));
    }

    /** Every user with an active entry for this device, with the role it gives. */
    @SuppressWarnings("unchecked")
    static Map<String, String> activeUsers(String serial) {
        Map<String, String> users = new LinkedHashMap<>();
        HashMap<String, Object> all = readMap(deviceDb(), ref(EnvConfig.user2tata_ref));
        if (all == null) {
            return users;
        }
        for (Map.Entry<String, Object> user : all.entrySet()) {
            if (!(user.getValue() instanceof Map)) {
                continue;
            }
            Object devices = ((Map<String, Object>) user.getValue()).get("tataList");
            if (!(devices instanceof Map)) {
                continue;
            }
            String role = activeRole(((Map<String, Object>) devices).get(serial));
            if (role != null) {
                users.put(user.getKey(), role);
            }
        }
        return users;
    }

    /** The user whose active entry makes them owner of this device, or null. */
    static String ownerOf(String serial) {
        for (Map.Entry<String, String> user : activeUsers(serial).entrySet()) {
            if (OWNER.equals(user.getValue())) {
                return user.getKey();
            }
        }
        return null;
    }

    /** The devices this user owns (active entries with role owner), in key order. */
    static List<String> ownedBy(String uid) {
        List<String> owned = new ArrayList<>();
        HashMap<String, Object> devices = readMap(deviceDb(), userDevices(uid));
        if (devices == null) {
            return owned;
        }
        for (Map.Entry<String, Object> device : devices.entrySet()) {
            if (OWNER.equals(activeRole(device.getValue()))) {
                owned.add(device.getKey());
            }
        }
        Collections.sort(owned);
        return owned;
    }

    /** The users holding a copy of this device's data as shared users. */
    static List<String> sharedDataUsers(String serial) {
        List<String> users = new ArrayList<>();
        HashMap<String, Object> shared = readMap(deviceDb(), device(serial) + "/sharedData");
        if (shared != null) {
            users.addAll(shared.keySet());
        }
        return users;
    }

    static boolean isTrue(Object value) {
        return value instanceof Boolean ? (Boolean) value
                : value instanceof String && Boolean.parseBoolean((String) value);
    }

    static long asLong(Object value, long fallback) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong((String) value);
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }
}
