/*
 * Part of the local backend, which replaces the app's servers here: the device registry the
 * servers hold (pads, tags and trackers as made and sold, from devices.json beside this file) and
 * the subscription plans on sale (the store stand-in's catalogue, so the SKU ids match). Loaded
 * from the class path; only paymentOk changes afterwards, in memory.
 */
package localbackend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Registry {

    static final String DEVICES = "localbackend/devices.json";
    static final String CATALOGUE = "com/android/billingclient/api/catalogue.json";

    static final class Pad {
        String serialNumber;
        String macAddress;
        String key;
        String deviceType;
        boolean subscriptionRequired;
        boolean paymentOk;
        HashMap<String, Object> capabilities;
        ArrayList<String> existsDongle;
    }

    static final class Tag {
        String serialNumber;
        String macAddress;
        String key;
        String submodel;
    }

    static final class Tracker {
        String imei;
        long battery;
        long temperature;
        boolean simActive;
    }

    static final class PlanOnSale {
        String sku;
        int devices;
        String period;
    }

    final Map<String, Pad> pads = new LinkedHashMap<>();
    final Map<String, Tag> tags = new LinkedHashMap<>();
    final Map<String, Tracker> trackers = new LinkedHashMap<>();
    final List<PlanOnSale> plans = new ArrayList<>();

    static Registry load() {
        Registry registry = new Registry();
        try {
            JSONObject devices = new JSONObject(resource(DEVICES));
            JSONArray pads = devices.getJSONArray("pads");
            for (int i = 0; i < pads.length(); i++) {
                JSONObject o = pads.getJSONObject(i);
                Pad pad = new Pad();
                pad.serialNumber = o.getString("serialNumber");
                pad.macAddress = o.getString("macAddress");
                pad.key = o.getString("key");
                pad.deviceType = o.getString("deviceType");
                pad.subscriptionRequired = o.optBoolean("subscriptionRequired", false);
                pad.paymentOk = o.optBoolean("paymentOk", false);
                JSONObject capabilities = o.optJSONObject("capabilities");
                pad.capabilities = capabilities != null ? toMap(capabilities) : null;
                JSONArray dongles = o.optJSONArray("existsDongle");
                if (dongles != null) {
                    pad.existsDongle = new ArrayList<>();
                    for (int j = 0; j < dongles.length(); j++) {
                        pad.existsDongle.add(dongles.getString(j));
                    }
                }
                registry.pads.put(pad.serialNumber, pad);
            }
            JSONArray tags = devices.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject o = tags.getJSONObject(i);
                Tag tag = new Tag();
                tag.serialNumber = o.getString("serialNumber");
                tag.macAddress = o.getString("macAddress");
                tag.key = o.getString("key");
                tag.submodel = o.getString("submodel");
                registry.tags.put(tag.serialNumber, tag);
            }
            JSONArray trackers = devices.getJSONArray("trackers");
            for (int i = 0; i < trackers.length(); i++) {
                JSONObject o = trackers.getJSONObject(i);
                Tracker tracker = new Tracker();
                tracker.imei = o.getString("imei");
                tracker.battery = o.getLong("battery");
                tracker.temperature = o.getLong("temperature");
                tracker.simActive = o.getBoolean("simActive");
                registry.trackers.put(tracker.imei, tracker);
            }
            JSONArray catalogue = new JSONArray(resource(CATALOGUE));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject o = catalogue.getJSONObject(i);
                PlanOnSale plan = new PlanOnSale();
                plan.sku = o.getString("productId");
                plan.devices = o.getInt("devices");
                plan.period = o.getString("subscriptionPeriod");
                registry.plans.add(plan);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unreadable registry data", e);
        }
        return registry;
    }

    PlanOnSale plan(String sku) {
        for (PlanOnSale plan : plans) {
            if (plan.sku.equals(sku)) {
                return plan;
            }
        }
        return null;
    }

    static boolean isTngPad(Pad pad) {
        return pad != null && "tata_tng_pad".equals(pad.deviceType);
    }

    private static String resource(String name) {
        ClassLoader loader = Registry.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Missing from the class path: " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable: " + name, e);
        }
    }

    private static HashMap<String, Object> toMap(JSONObject object) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value instanceof JSONObject ? toMap((JSONObject) value) : value);
        }
        return map;
    }
}
