/*
 * Part of the local backend, which replaces the app's servers here: the REST API that FirebaseApi
 * calls with OkHttp, served over HTTP on loopback, plus the IP look-up. Paths below /device/ are
 * EnvConfig.endpointDevice's, below /user/ endpointUser's. Status codes and bodies are those the
 * callers branch on. Runs on the server's threads; each request holds the backend's lock.
 */
package localbackend;

import com.google.firebase.database.FirebaseDatabase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class RestApi implements HttpHandler {

    static final String DEVICE = "device/";
    static final String USER = "user/";
    static final String IP = "ip";

    static final String PENDING = "PENDING";
    static final String CONFIRMED = "CONFIRMED";

    private static final String ACTIVATION = "/" + DEVICE + "appActivationProcessCheckTata";
    private static final String DISABLE = "/" + DEVICE + "disableTata";
    private static final String EVENT_LOG = "/" + DEVICE + "insertEventLog";
    private static final String TRACKER_ASSOCIATIONS = "/" + DEVICE + "api/v1/tbaby/associations";
    private static final String TAG_ASSOCIATIONS = "/" + DEVICE + "tata_tng/associations";
    private static final String TAG_OF_PAD = TAG_ASSOCIATIONS + "/pads/";
    private static final String SUPPORT = "/" + USER + "sendTicketRequestToSupport";

    /** An answer: status and JSON body (none for 204), or plain text. */
    private static final class Answer {
        final int status;
        final String body;
        final String contentType;

        Answer(int status, JSONObject body) {
            this(status, body != null ? body.toString() : null, "application/json; charset=utf-8");
        }

        Answer(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String body = read(exchange.getRequestBody());
            synchronized (LocalBackend.LOCK) {
                answer = route(exchange, body);
            }
        } catch (JSONException e) {
            answer = failure(400, "The request body is not valid JSON");
        } catch (RuntimeException e) {
            answer = failure(500, "Internal error: " + e);
        }
        byte[] bytes = answer.body != null ? answer.body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (answer.body != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        }
        exchange.sendResponseHeaders(answer.status, answer.status == 204 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer.status != 204) {
                out.write(bytes);
            }
        }
    }

    private Answer route(HttpExchange exchange, String body) throws JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // The IP look-up answers with the address the request came from; since the server listens
        // only on loopback, that is always a loopback address, whereas an IP look-up service on
        // the internet reports the caller's public address.
        if (path.equals("/" + IP)) {
            return "GET".equals(method) ? new Answer(200,
                    exchange.getRemoteAddress().getAddress().getHostAddress(), "text/plain; charset=utf-8")
                    : notAllowed();
        }
        if (path.equals(ACTIVATION)) {
            return "POST".equals(method) ? activate(new JSONObject(body)) : notAllowed();
        }
        if (path.equals(DISABLE)) {
            return "POST".equals(method) ? disable(new JSONObject(body)) : notAllowed();
        }
        if (path.equals(EVENT_LOG)) {
            return "POST".equals(method) ? eventLog(body) : notAllowed();
        }
        if (path.equals(TRACKER_ASSOCIATIONS) || path.equals(TRACKER_ASSOCIATIONS + "/")) {
            if ("POST".equals(method)) {
                return associateTracker(new JSONObject(body));
            }
            return "DELETE".equals(method) ? dissociateTracker(new JSONObject(body)) : notAllowed();
        }
        if (path.equals(TAG_ASSOCIATIONS)) {
            return "POST".equals(method) ? associateTag(new JSONObject(body)) : notAllowed();
        }
        if (path.startsWith(TAG_OF_PAD) && path.length() > TAG_OF_PAD.length()) {
            return "GET".equals(method)
                    ? tagOfPad(path.substring(TAG_OF_PAD.length()), query(exchange.getRequestURI().getRawQuery()).get("user_id"))
                    : notAllowed();
        }
        if (path.equals(SUPPORT)) {
            return "POST".equals(method) ? support(new JSONObject(body)) : notAllowed();
        }
        return failure(404, "Not found: " + path);
    }

    // region activation and removal

    /**
     * {userID, tataID, appVersion, platform} → 200 {"data":{key, userRole, existsDongle,
     * subscriptionRequired, paymentOk, deviceType}}. The owner (a first owner included) gets the
     * device entry {active, role: owner} and the device's clearData; a shared user gets the key and
     * role shared; 400 for a serial the registry lacks, 401 for a device someone else owns.
     */
    private Answer activate(JSONObject request) throws JSONException {
        String uid = text(request, "userID");
        String serial = text(request, "tataID");
        Registry.Pad pad = serial != null ? LocalBackend.registry().pads.get(serial) : null;
        if (pad == null || uid == null) {
            return error(400, "Tata doesn't exist");
        }
        FirebaseDatabase db = Store.deviceDb();
        String role = Store.roleOf(uid, serial);
        String owner = Store.ownerOf(serial);
        boolean paymentOk;
        if (Store.SHARED.equals(role) && owner != null) {
            role = Store.SHARED;
            paymentOk = pad.paymentOk || Store.isTrue(Store.read(db, Store.clearData(serial) + "/paymentOk"));
        } else if (owner == null || owner.equals(uid)) {
            role = Store.OWNER;
            // A plan past its time stops paying for devices before this one's payment is decided.
            Subscriptions.current(uid);
            HashMap<String, Object> existing = owner != null ? Store.readMap(db, Store.clearData(serial)) : null;
            paymentOk = pad.paymentOk
                    || (existing != null && Store.isTrue(existing.get("paymentOk")))
                    || (pad.subscriptionRequired && Subscriptions.hasRoom(uid));
            HashMap<String, Object> entry = new HashMap<>();
            entry.put("active", true);
            entry.put("role", Store.OWNER);
            HashMap<String, Object> clearData = new HashMap<>();
            clearData.put("serialNumber", pad.serialNumber);
            clearData.put("macAddress", pad.macAddress);
            clearData.put("key", pad.key);
            clearData.put("deviceType", pad.deviceType);
            clearData.put("subscriptionRequired", pad.subscriptionRequired);
            clearData.put("paymentOk", paymentOk);
            if (pad.capabilities != null && (existing == null || !existing.containsKey("capabilities"))) {
                clearData.put("capabilities", pad.capabilities);
            }
            Map<String, Object> update = new LinkedHashMap<>();
            update.put(Store.userEntry(uid, serial), entry);
            if (existing != null) {
                for (Map.Entry<String, Object> field : clearData.entrySet()) {
                    update.put(Store.clearData(serial) + "/" + field.getKey(), field.getValue());
                }
            } else {
                HashMap<String, Object> device = new HashMap<>();
                device.put("clearData", clearData);
                update.put(Store.device(serial), device);
            }
            Store.write(db, update);
        } else {
            return error(401, "Tata already paired with another user");
        }
        JSONObject data = new JSONObject();
        data.put("key", pad.key);
        data.put("userRole", role);
        data.put("existsDongle", pad.existsDongle != null ? new JSONArray(pad.existsDongle) : (Object) false);
        data.put("subscriptionRequired", pad.subscriptionRequired);
        data.put("paymentOk", paymentOk);
        data.put("deviceType", pad.deviceType);
        return new Answer(200, new JSONObject().put("data", data));
    }

    /**
     * {userID, tataID, locale} → 200 {"success":{msg}}: the owner gives the device up; its shared
     * users lose it, its data, links and tracker associations go. 400 when the user has no such
     * device, 409 when the user only shares it.
     */
    private Answer disable(JSONObject request) throws JSONException {
        String uid = text(request, "userID");
        String serial = text(request, "tataID");
        String role = Store.roleOf(uid, serial);
        if (role == null) {
            return error(400, "Tata not found among the user's devices");
        }
        if (!Store.OWNER.equals(role)) {
            return error(409, "Only the owner can remove this Tata");
        }
        Map<String, Object> update = new LinkedHashMap<>();
        for (Map.Entry<String, String> user : Store.activeUsers(serial).entrySet()) {
            if (Store.SHARED.equals(user.getValue())) {
                HashMap<String, Object> entry = new HashMap<>();
                entry.put("active", false);
                entry.put("role", Store.SHARED);
                update.put(Store.userEntry(user.getKey(), serial), entry);
            }
        }
        update.put(Store.userEntry(uid, serial), null);
        update.put(Store.device(serial), null);
        update.put(Store.associations(serial), null);
        Store.write(Store.deviceDb(), update);
        return new Answer(200, new JSONObject().put("success", new JSONObject().put("msg", "Tata removed")));
    }
    // endregion

    // region event log and support

    /** Any JSON object → 200; kept in order (LocalBackend.eventLog). */
    private Answer eventLog(String body) {
        try {
            JSONObject entry = new JSONObject(body);
            LocalBackend.addEvent(entry.toString());
            return new Answer(200, new JSONObject());
        } catch (JSONException e) {
            return new Answer(400, wrap("data", "error", "The event is not a JSON object"));
        }
    }

    /** {description, name, email, tags, customFields} → 200 {"success":{ticketId, msg}}. */
    private Answer support(JSONObject request) throws JSONException {
        if (text(request, "description") == null || text(request, "email") == null) {
            return error(400, "description and email are required");
        }
        int ticket = LocalBackend.addSupportTicket(request.toString());
        JSONObject success = new JSONObject().put("ticketId", ticket).put("msg", "Request received");
        return new Answer(200, new JSONObject().put("success", success));
    }
    // endregion

    // region trackers

    /**
     * {tataID, deviceID (IMEI)} → 202 {message} and associations/<tata>/<imei> {status: PENDING}
     * while the owner confirms by e-mail; 200 when already confirmed. 404 names the tataID or the
     * IMEI that is unknown; 403 names the tata that can't take it or the trackisafe taken elsewhere.
     */
    private Answer associateTracker(JSONObject request) throws JSONException {
        String serial = text(request, "tataID");
        String imei = text(request, "deviceID");
        FirebaseDatabase db = Store.deviceDb();
        Registry.Pad pad = serial != null ? LocalBackend.registry().pads.get(serial) : null;
        HashMap<String, Object> clearData = serial != null ? Store.readMap(db, Store.clearData(serial)) : null;
        if (pad == null || clearData == null || Store.ownerOf(serial) == null) {
            return message(404, "tataID not found");
        }
        if (imei == null || !LocalBackend.registry().trackers.containsKey(imei)) {
            return message(404, "IMEI not found");
        }
        HashMap<String, Object> all = Store.readMap(db, "associations");
        if (all != null) {
            for (Map.Entry<String, Object> tata : all.entrySet()) {
                if (!tata.getKey().equals(serial) && tata.getValue() instanceof Map
                        && ((Map<?, ?>) tata.getValue()).containsKey(imei)) {
                    return message(403, "trackisafe already associated with another device");
                }
            }
        }
        HashMap<String, Object> mine = Store.readMap(db, Store.associations(serial));
        HashMap<String, Object> existing = Store.readMap(db, Store.associations(serial) + "/" + imei);
        if (existing != null) {
            if (CONFIRMED.equals(existing.get("status"))) {
                return message(200, "Association already confirmed");
            }
            return message(202, "Confirmation e-mail sent again");
        }
        Object dongle = clearData.get("haveDongle");
        if ((mine != null && !mine.isEmpty()) || (dongle != null && !imei.equals(dongle.toString()))) {
            return message(403, "tata already has a tracker");
        }
        if (!trackerCapability(clearData, "associable")) {
            return message(403, "tata can't take a tracker");
        }
        HashMap<String, Object> association = new HashMap<>();
        association.put("status", PENDING);
        association.put("creationDate", System.currentTimeMillis());
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(Store.associations(serial) + "/" + imei, association);
        Store.write(db, update);
        return message(202, "Confirmation e-mail sent");
    }

    /**
     * DELETE {tataID, deviceID} → 200 {message}: the association and the tracker's traces on the
     * pad go, and the pad can take a tracker again. 404 without one, 403 when the pad forbids it.
     */
    private Answer dissociateTracker(JSONObject request) throws JSONException {
        String serial = text(request, "tataID");
        String imei = text(request, "deviceID");
        if (serial == null || imei == null) {
            return message(404, "association not found");
        }
        FirebaseDatabase db = Store.deviceDb();
        Object association = Store.read(db, Store.associations(serial) + "/" + imei);
        Object paired = Store.read(db, Store.dongles(serial) + "/" + imei);
        if (association == null && paired == null) {
            return message(404, "association not found");
        }
        HashMap<String, Object> clearData = Store.readMap(db, Store.clearData(serial));
        if (paired != null && clearData != null && !trackerCapability(clearData, "dissociable")) {
            return message(403, "tata doesn't allow removing its tracker");
        }
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(Store.associations(serial) + "/" + imei, null);
        update.put(Store.dongles(serial) + "/" + imei, null);
        if (clearData != null) {
            Object dongle = clearData.get("haveDongle");
            if (dongle != null && imei.equals(dongle.toString())) {
                update.put(Store.clearData(serial) + "/haveDongle", null);
            }
            update.put(Store.clearData(serial) + "/trackimoStatus/" + imei, null);
            Registry.Pad pad = LocalBackend.registry().pads.get(serial);
            update.put(Store.clearData(serial) + "/capabilities", pad != null ? pad.capabilities : null);
        }
        Store.write(db, update);
        return message(200, "Tracker removed");
    }

    /** The tracker's servers report it paired with the pad (see LocalBackend.reportTrackerPaired). */
    static boolean pairTracker(String serial, String imei) {
        FirebaseDatabase db = Store.deviceDb();
        Registry.Pad pad = LocalBackend.registry().pads.get(serial);
        Registry.Tracker tracker = LocalBackend.registry().trackers.get(imei);
        HashMap<String, Object> clearData = Store.readMap(db, Store.clearData(serial));
        if (pad == null || tracker == null || clearData == null) {
            return false;
        }
        HashMap<String, Object> association = Store.readMap(db, Store.associations(serial) + "/" + imei);
        boolean confirmed = association != null && CONFIRMED.equals(association.get("status"));
        boolean sold = pad.existsDongle != null && pad.existsDongle.contains(imei);
        if (!confirmed && !sold) {
            return false;
        }
        long now = System.currentTimeMillis();
        HashMap<String, Object> status = new HashMap<>();
        status.put("dongleId", imei);
        status.put("tataBattery", Store.asLong(clearData.get("battery"), 0));
        status.put("bleStatus", 1L);
        status.put("serverTimestamp", now);
        status.put("dongleBattery", tracker.battery);
        status.put("temperature", tracker.temperature);
        status.put("onBoard", 0L);
        status.put("dongleTimestamp", now);
        status.put("simActive", tracker.simActive);
        HashMap<String, Object> dongle = new HashMap<>();
        dongle.put("dongleId", imei);
        dongle.put("pairingDate", now);
        HashMap<String, Object> trackimo = new HashMap<>();
        trackimo.put("associable", false);
        trackimo.put("dissociable", true);
        Map<String, Object> update = new LinkedHashMap<>();
        update.put(Store.dongles(serial) + "/" + imei, dongle);
        update.put(Store.clearData(serial) + "/haveDongle", imei);
        update.put(Store.clearData(serial) + "/trackimoStatus/" + imei, status);
        update.put(Store.clearData(serial) + "/capabilities/trackimo", trackimo);
        Store.write(db, update);
        return true;
    }

    private static boolean trackerCapability(Map<String, Object> clearData, String name) {
        Object capabilities = clearData.get("capabilities");
        Object trackimo = capabilities instanceof Map ? ((Map<?, ?>) capabilities).get("trackimo") : null;
        return trackimo instanceof Map && Store.isTrue(((Map<?, ?>) trackimo).get(name));
    }
    // endregion

    // region tags

    /**
     * POST {user_id, tata_id (pad serial), tag_id (tag serial), …} → 201 (200 when already so)
     * {"data":{"deviceInfo":{key, macAddress}}} and the pad's clearData.tataTag. 400 unknown tag,
     * 404 unknown or not a TNG pad, 422 pad not activated, 401 no user, 405 not the owner, 409 the
     * tag belongs to another pad.
     */
    private Answer associateTag(JSONObject request) throws JSONException {
        String uid = text(request, "user_id");
        String serial = text(request, "tata_id");
        String tagSerial = text(request, "tag_id");
        Registry.Tag tag = tagSerial != null ? LocalBackend.registry().tags.get(tagSerial) : null;
        if (tag == null) {
            return message(400, "Tag doesn't exist");
        }
        Registry.Pad pad = serial != null ? LocalBackend.registry().pads.get(serial) : null;
        if (!Registry.isTngPad(pad)) {
            return message(404, "Pad doesn't exist");
        }
        String owner = Store.ownerOf(serial);
        if (owner == null) {
            return message(422, "Activate Tata Pad first");
        }
        if (uid == null) {
            return message(401, "User unauthorized");
        }
        if (!owner.equals(uid)) {
            return message(405, "User is not allowed to issue such a request");
        }
        FirebaseDatabase db = Store.deviceDb();
        String holder = padHolding(tagSerial);
        if (holder != null && !holder.equals(serial)) {
            return message(409, "Already associated");
        }
        if (holder == null) {
            HashMap<String, Object> tataTag = new HashMap<>();
            tataTag.put("tag_mac_address", tag.macAddress);
            tataTag.put("tag_sn", tag.serialNumber);
            tataTag.put("tag_key", tag.key);
            Map<String, Object> update = new LinkedHashMap<>();
            update.put(Store.clearData(serial) + "/tataTag", tataTag);
            Store.write(db, update);
        }
        JSONObject deviceInfo = new JSONObject().put("key", tag.key).put("macAddress", tag.macAddress);
        return new Answer(holder == null ? 201 : 200,
                new JSONObject().put("data", new JSONObject().put("deviceInfo", deviceInfo)));
    }

    /**
     * GET pads/<pad serial>?user_id= → 200 {"data":{tag_id, tag_data:{key, macAddress, submodel}}}
     * for the tag associated with the pad. 400 unknown pad, 401 a user without the pad, 404 no tag.
     */
    private Answer tagOfPad(String serial, String uid) throws JSONException {
        Registry.Pad pad = LocalBackend.registry().pads.get(serial);
        if (pad == null) {
            return message(400, "Tata doesn't exist");
        }
        if (uid == null || Store.roleOf(uid, serial) == null) {
            return message(401, "User unauthorized");
        }
        Object tagSerial = Store.read(Store.deviceDb(), Store.clearData(serial) + "/tataTag/tag_sn");
        Registry.Tag tag = tagSerial != null ? LocalBackend.registry().tags.get(tagSerial.toString()) : null;
        if (!Registry.isTngPad(pad) || tag == null) {
            return message(404, "No tag associated with this pad");
        }
        JSONObject tagData = new JSONObject().put("key", tag.key).put("macAddress", tag.macAddress)
                .put("submodel", tag.submodel);
        JSONObject data = new JSONObject().put("tag_id", tag.serialNumber).put("tag_data", tagData);
        return new Answer(200, new JSONObject().put("data", data));
    }

    /** The pad whose data holds this tag, or null. */
    private static String padHolding(String tagSerial) {
        HashMap<String, Object> devices = Store.readMap(Store.deviceDb(), Store.devices());
        if (devices == null) {
            return null;
        }
        for (Map.Entry<String, Object> device : devices.entrySet()) {
            Object clearData = device.getValue() instanceof Map ? ((Map<?, ?>) device.getValue()).get("clearData") : null;
            Object tataTag = clearData instanceof Map ? ((Map<?, ?>) clearData).get("tataTag") : null;
            if (tataTag instanceof Map && tagSerial.equals(((Map<?, ?>) tataTag).get("tag_sn"))) {
                return device.getKey();
            }
        }
        return null;
    }
    // endregion

    // region helpers

    private static String text(JSONObject request, String key) {
        Object value = request.opt(key);
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        String text = value.toString();
        return text.isEmpty() ? null : text;
    }

    /** {"error":{"msg"}}, the error body of activation, removal and support. */
    private static Answer error(int status, String msg) {
        return new Answer(status, wrap("error", "msg", msg));
    }

    /** {"message"}, the body of the association endpoints. */
    private static Answer message(int status, String msg) {
        try {
            return new Answer(status, new JSONObject().put("message", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A body every caller's error parser can read: error.msg, message and data.error. */
    private static Answer failure(int status, String msg) {
        JSONObject body = wrap("error", "msg", msg);
        try {
            body.put("message", msg);
            body.put("data", new JSONObject().put("error", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Answer(status, body);
    }

    private static Answer notAllowed() {
        return failure(405, "Method not allowed");
    }

    private static JSONObject wrap(String outer, String inner, String value) {
        try {
            return new JSONObject().put(outer, new JSONObject().put(inner, value));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
    // endregion
}
