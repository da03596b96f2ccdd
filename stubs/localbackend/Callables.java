/*
 * Part of the local backend, which replaces the app's servers here: the callable functions. Each
 * reads its caller from the auth stand-in (the signed-in user of the app the call was made on),
 * works on the databases, and answers a plain value (Map, List, String …) or throws a
 * CallableError with the canonical code its callers handle.
 */
package localbackend;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Callables {

    static final String ID_TOKEN_PREFIX = "idtoken:";
    static final String CUSTOM_TOKEN_PREFIX = "customtoken:";
    /** The sharing screen offers no new link once a device has two links pending or active. */
    static final int MAX_OPEN_LINKS = 2;

    private static final String PENDING = "pending";
    private static final String ACTIVE = "active";
    private static final String CANCELLED = "cancelled";
    private static final String LINK_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Callables() {
    }

    static Object call(FirebaseApp app, String name, Object data) {
        Map<String, Object> args = args(data);
        switch (name) {
            case "createTokenCall":
                return createTokenCall(app, args);
            case "stopAlert":
                return stopAlert(app, args);
            case "createLinkForSharing":
                return createLinkForSharing(app, args);
            case "cancelPendingInvitation":
                return cancelPendingInvitation(app, args);
            case "cancelSharing":
                return cancelSharing(app, args);
            case "acceptInvitation":
                return acceptInvitation(app, args);
            case "validateSubscription":
                return validateSubscription(app, args);
            case "getUserCurrentSubscription":
                return getUserCurrentSubscription(app);
            default:
                throw new CallableError("NOT_FOUND", "NOT_FOUND");
        }
    }

    // region sign-in

    /** {token} (the caller's access token) → {customToken} for the device app, same uid. */
    private static Object createTokenCall(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String token = string(args, "token");
        if (token == null) {
            throw new CallableError("INVALID_ARGUMENT", "token is required");
        }
        if (!token.equals(ID_TOKEN_PREFIX + uid)) {
            throw new CallableError("UNAUTHENTICATED", "The token is not valid for this user.");
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("customToken", CUSTOM_TOKEN_PREFIX + uid);
        return result;
    }
    // endregion

    // region alarm

    /**
     * {tataId, message[, sessionId, executionId]}: replaces the device's alert with a stopped one
     * (code -1, now), which every phone watching the device hears. Answers a text, as the caller's
     * continuation reads it.
     */
    private static Object stopAlert(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String serial = required(args, "tataId");
        if (Store.roleOf(uid, serial) == null) {
            throw new CallableError("PERMISSION_DENIED", "The caller has no access to " + serial);
        }
        FirebaseDatabase db = Store.deviceDb();
        HashMap<String, Object> current = Store.readMap(db, Store.alert(serial));
        Object executionId = current != null && current.get("executionId") != null
                ? current.get("executionId") : args.get("executionId");
        long now = System.currentTimeMillis();
        HashMap<String, Object> stopped = new HashMap<>();
        stopped.put("alertCode", -1);
        stopped.put("alertTime", now);
        stopped.put("firebaseTimestamp", now);
        if (executionId != null) {
            stopped.put("executionId", executionId.toString());
        }
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(Store.alert(serial), stopped);
        Store.write(db, update);
        return "Alert stopped";
    }
    // endregion

    // region sharing

    /** {tataId} → {shortLink}; the owner only; stores sharedLink/<linkId> with status pending. */
    private static Object createLinkForSharing(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String serial = required(args, "tataId");
        requireOwner(uid, serial);
        FirebaseDatabase db = Store.deviceDb();
        int open = 0;
        HashMap<String, Object> links = Store.readMap(db, Store.sharedLinks(serial));
        if (links != null) {
            for (Object link : links.values()) {
                Object status = link instanceof Map ? ((Map<?, ?>) link).get("status") : null;
                if (PENDING.equals(status) || ACTIVE.equals(status)) {
                    open++;
                }
            }
        }
        if (open >= MAX_OPEN_LINKS) {
            throw new CallableError("RESOURCE_EXHAUSTED", "The device is already shared with the most users allowed.");
        }
        String linkId = Store.newKey(db, Store.sharedLinks(serial));
        long now = System.currentTimeMillis();
        String base = LocalBackend.linkBase();
        String deepLink = base + "share?linkId=" + encode(linkId) + "&tataId=" + encode(serial)
                + "&ownerName=" + encode(nameOf(app, uid)) + "&timestamp=" + now;
        String shortLink = base + LocalBackend.SHORT_LINK_PATH + newLinkCode();
        LocalBackend.issueLink(shortLink, deepLink);

        HashMap<String, Object> link = new HashMap<>();
        link.put("link", shortLink);
        link.put("creationDate", now);
        link.put("activationDate", 0L);
        link.put("status", PENDING);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(Store.sharedLinks(serial) + "/" + linkId, link);
        Store.write(db, update);

        HashMap<String, Object> result = new HashMap<>();
        result.put("shortLink", shortLink);
        return result;
    }

    /** {tataId, linkId} → {msg}; the owner cancels an invitation nobody accepted yet. */
    private static Object cancelPendingInvitation(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String serial = required(args, "tataId");
        String linkId = required(args, "linkId");
        requireOwner(uid, serial);
        FirebaseDatabase db = Store.deviceDb();
        String path = Store.sharedLinks(serial) + "/" + linkId;
        HashMap<String, Object> link = Store.readMap(db, path);
        if (link == null) {
            throw new CallableError("NOT_FOUND", "No such invitation");
        }
        if (!PENDING.equals(link.get("status"))) {
            throw new CallableError("FAILED_PRECONDITION", "The invitation is not pending");
        }
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(path + "/status", CANCELLED);
        Store.write(db, update);
        return message("Invitation cancelled");
    }

    /**
     * {tataId[, sharedUserId]} → {msg}. The owner names the shared user to remove; a shared user
     * leaves with no sharedUserId (or their own). Anyone else may not.
     */
    private static Object cancelSharing(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String serial = required(args, "tataId");
        String sharedUserId = string(args, "sharedUserId");
        String role = Store.roleOf(uid, serial);
        String leaving;
        if (sharedUserId == null || sharedUserId.equals(uid)) {
            if (!Store.SHARED.equals(role)) {
                if (Store.OWNER.equals(role)) {
                    throw new CallableError("INVALID_ARGUMENT", "sharedUserId is required");
                }
                throw new CallableError("PERMISSION_DENIED", "The caller does not share " + serial);
            }
            leaving = uid;
        } else {
            if (!Store.OWNER.equals(role)) {
                throw new CallableError("PERMISSION_DENIED", "Only the owner may stop sharing " + serial);
            }
            if (!Store.SHARED.equals(Store.roleOf(sharedUserId, serial))) {
                throw new CallableError("NOT_FOUND", "The device is not shared with that user");
            }
            leaving = sharedUserId;
        }
        Map<String, Object> update = new LinkedHashMap<>();
        putEndOfSharing(serial, leaving, update);
        Store.write(Store.deviceDb(), update);
        return message("Sharing cancelled");
    }

    /**
     * {tataId, userName, linkId} → {msg, tataId, role}: the link turns active for the caller, who
     * gets an active entry with role shared and a copy of the device's data, without its name,
     * under sharedData.
     */
    private static Object acceptInvitation(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String serial = required(args, "tataId");
        String linkId = required(args, "linkId");
        FirebaseDatabase db = Store.deviceDb();
        String path = Store.sharedLinks(serial) + "/" + linkId;
        HashMap<String, Object> link = Store.readMap(db, path);
        HashMap<String, Object> clearData = Store.readMap(db, Store.clearData(serial));
        if (link == null || clearData == null) {
            throw new CallableError("NOT_FOUND", "No such invitation");
        }
        String role = Store.roleOf(uid, serial);
        if (Store.OWNER.equals(role)) {
            throw new CallableError("PERMISSION_DENIED", "The owner cannot accept their own invitation");
        }
        if (Store.SHARED.equals(role)) {
            throw new CallableError("ALREADY_EXISTS", "The device is already shared with this user");
        }
        if (!PENDING.equals(link.get("status"))) {
            throw new CallableError("FAILED_PRECONDITION", "The invitation is no longer valid");
        }
        String userName = string(args, "userName");
        if (userName == null) {
            userName = nameOf(app, uid);
        }
        long now = System.currentTimeMillis();
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("active", true);
        entry.put("role", Store.SHARED);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(path + "/status", ACTIVE);
        update.put(path + "/sharedUserId", uid);
        update.put(path + "/sharedUserName", userName);
        update.put(path + "/activationDate", now);
        update.put(Store.userEntry(uid, serial), entry);
        // The copy carries no name: the shared user names the device when setting it up, and the
        // app shows an unnamed shared device as waiting for that.
        clearData.remove("name");
        update.put(Store.sharedData(serial, uid) + "/clearData", clearData);
        Store.write(db, update);

        HashMap<String, Object> result = message("Invitation accepted");
        result.put("tataId", serial);
        result.put("role", Store.SHARED);
        return result;
    }

    /**
     * Adds to update what ends one user's share of a device: their entry turns inactive (so their
     * app drops the device), their copy of its data goes, and their active links are cancelled.
     */
    static void putEndOfSharing(String serial, String uid, Map<String, Object> update) {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("active", false);
        entry.put("role", Store.SHARED);
        update.put(Store.userEntry(uid, serial), entry);
        update.put(Store.sharedData(serial, uid), null);
        HashMap<String, Object> links = Store.readMap(Store.deviceDb(), Store.sharedLinks(serial));
        if (links != null) {
            for (Map.Entry<String, Object> link : links.entrySet()) {
                if (link.getValue() instanceof Map) {
                    Map<?, ?> value = (Map<?, ?>) link.getValue();
                    if (ACTIVE.equals(value.get("status")) && uid.equals(value.get("sharedUserId"))) {
                        update.put(Store.sharedLinks(serial) + "/" + link.getKey() + "/status", CANCELLED);
                    }
                }
            }
        }
    }
    // endregion

    // region subscriptions

    /**
     * {tataId, payment (the store's purchase JSON), platform} → {msg, current}: a completed
     * purchase of a plan on sale becomes the caller's current plan, which then pays for the
     * caller's devices that need it, the named device first, up to the plan's size.
     */
    private static Object validateSubscription(FirebaseApp app, Map<String, Object> args) {
        String uid = caller(app);
        String serial = string(args, "tataId");
        Object paymentValue = args.get("payment");
        if (!(paymentValue instanceof Map)) {
            throw new CallableError("INVALID_ARGUMENT", "payment is required");
        }
        if (!"google".equals(string(args, "platform"))) {
            throw new CallableError("INVALID_ARGUMENT", "Unsupported platform");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> payment = (Map<String, Object>) paymentValue;
        String sku = string(payment, "productId");
        String token = string(payment, "purchaseToken");
        Registry.PlanOnSale plan = LocalBackend.registry().plan(sku);
        if (plan == null || token == null) {
            throw new CallableError("INVALID_ARGUMENT", "Not a purchase of a plan on sale");
        }
        if (Store.asLong(payment.get("purchaseState"), 0) == 4) {
            throw new CallableError("FAILED_PRECONDITION", "The purchase is still pending");
        }
        if (serial != null && !Store.OWNER.equals(Store.roleOf(uid, serial))) {
            throw new CallableError("PERMISSION_DENIED", "Only the owner may pay for " + serial);
        }
        long now = System.currentTimeMillis();
        long start = Store.asLong(payment.get("purchaseTime"), now);
        HashMap<String, Object> current = new HashMap<>();
        current.put("expiryTime", expiry(start, plan.period, now));
        current.put("lastUpdate", now);
        current.put("startTime", start);
        current.put("platform", "google");
        current.put("notificationType", "SUBSCRIPTION_PURCHASED");
        current.put("subscriptionId", sku);
        current.put("paymentStatus", Subscriptions.ACTIVE);
        current.put("purchaseToken", token);
        current.put("size", (long) plan.devices);

        FirebaseDatabase db = Store.deviceDb();
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(Store.currentPlan(uid), current);
        List<String> needing = new ArrayList<>();
        for (String owned : Store.ownedBy(uid)) {
            Registry.Pad pad = LocalBackend.registry().pads.get(owned);
            if (pad != null && pad.subscriptionRequired && !pad.paymentOk) {
                needing.add(owned);
            }
        }
        if (serial != null && needing.remove(serial)) {
            needing.add(0, serial);
        }
        for (int i = 0; i < needing.size(); i++) {
            Subscriptions.putPaymentOk(needing.get(i), i < plan.devices, update);
        }
        Store.write(db, update);

        HashMap<String, Object> result = message("Subscription validated");
        result.put("current", current);
        return result;
    }

    /**
     * {} → {current, alternatives:{upgrade, downgrade, period}}, each alternative {data:[sku…],
     * size}: without a current plan every plan on sale is an upgrade; otherwise bigger plans of the
     * same period are upgrades, smaller ones downgrades, and the same size for another period a
     * change of period.
     */
    private static Object getUserCurrentSubscription(FirebaseApp app) {
        String uid = caller(app);
        HashMap<String, Object> current = Subscriptions.current(uid);
        Registry registry = LocalBackend.registry();
        Registry.PlanOnSale mine = current != null ? registry.plan((String) current.get("subscriptionId")) : null;
        List<Registry.PlanOnSale> plans = new ArrayList<>(registry.plans);
        Collections.sort(plans, new Comparator<Registry.PlanOnSale>() {
            @Override
            public int compare(Registry.PlanOnSale a, Registry.PlanOnSale b) {
                return a.devices != b.devices ? Integer.compare(a.devices, b.devices) : a.period.compareTo(b.period);
            }
        });
        ArrayList<String> upgrade = new ArrayList<>();
        ArrayList<String> downgrade = new ArrayList<>();
        ArrayList<String> period = new ArrayList<>();
        for (Registry.PlanOnSale plan : plans) {
            if (mine == null) {
                upgrade.add(plan.sku);
            } else if (plan.devices == mine.devices) {
                if (!plan.period.equals(mine.period)) {
                    period.add(plan.sku);
                }
            } else if (plan.period.equals(mine.period)) {
                (plan.devices > mine.devices ? upgrade : downgrade).add(plan.sku);
            }
        }
        HashMap<String, Object> alternatives = new HashMap<>();
        alternatives.put("upgrade", alternative(upgrade));
        alternatives.put("downgrade", alternative(downgrade));
        alternatives.put("period", alternative(period));
        HashMap<String, Object> result = new HashMap<>();
        result.put("current", current);
        result.put("alternatives", alternatives);
        return result;
    }

    private static HashMap<String, Object> alternative(ArrayList<String> skus) {
        HashMap<String, Object> alternative = new HashMap<>();
        alternative.put("data", skus);
        alternative.put("size", skus.size());
        return alternative;
    }

    /** The end of the period (ISO 8601, as the catalogue gives it: P1M, P1Y …) that holds now. */
    private static long expiry(long start, String period, long now) {
        int amount;
        int field;
        try {
            amount = Integer.parseInt(period.substring(1, period.length() - 1));
        } catch (RuntimeException e) {
            amount = 1;
        }
        char unit = period.isEmpty() ? 'M' : period.charAt(period.length() - 1);
        field = unit == 'Y' ? Calendar.YEAR : unit == 'W' ? Calendar.WEEK_OF_YEAR : unit == 'D'
                ? Calendar.DAY_OF_YEAR : Calendar.MONTH;
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(start);
        do {
            end.add(field, Math.max(amount, 1));
        } while (end.getTimeInMillis() <= now);
        return end.getTimeInMillis();
    }
    // endregion

    // region helpers

    /** The uid of the user signed in on the app the call was made on. */
    private static String caller(FirebaseApp app) {
        FirebaseUser user = FirebaseAuth.getInstance(app).getCurrentUser();
        if (user == null) {
            throw new CallableError("UNAUTHENTICATED", "The request does not have valid authentication credentials.");
        }
        return user.getUid();
    }

    private static void requireOwner(String uid, String serial) {
        if (!Store.OWNER.equals(Store.roleOf(uid, serial))) {
            throw new CallableError("PERMISSION_DENIED", "Only the owner may do this for " + serial);
        }
    }

    /**
     * The user's name: the display name on the calling app or the default app, else the username
     * saved in the user database, else "".
     */
    private static String nameOf(FirebaseApp app, String uid) {
        FirebaseUser user = FirebaseAuth.getInstance(app).getCurrentUser();
        if (user != null && uid.equals(user.getUid()) && notEmpty(user.getDisplayName())) {
            return user.getDisplayName();
        }
        try {
            FirebaseUser main = FirebaseAuth.getInstance(FirebaseApp.getInstance()).getCurrentUser();
            if (main != null && uid.equals(main.getUid()) && notEmpty(main.getDisplayName())) {
                return main.getDisplayName();
            }
            Object username = Store.read(Store.userDb(), Store.userProfile(uid) + "/username");
            if (username instanceof String) {
                return (String) username;
            }
        } catch (IllegalStateException e) {
            // no default app: no other name to find
        }
        return "";
    }

    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> args(Object data) {
        return data instanceof Map ? (Map<String, Object>) data : new HashMap<String, Object>();
    }

    private static String string(Map<String, Object> args, String key) {
        Object value = args.get(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    private static String required(Map<String, Object> args, String key) {
        String value = string(args, key);
        if (value == null) {
            throw new CallableError("INVALID_ARGUMENT", key + " is required");
        }
        return value;
    }

    private static HashMap<String, Object> message(String msg) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("msg", msg);
        return result;
    }

    private static String newLinkCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            code.append(LINK_CHARS.charAt(RANDOM.nextInt(LINK_CHARS.length())));
        }
        return code.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    // endregion
}
