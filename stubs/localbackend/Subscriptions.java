/*
 * Part of the local backend, which replaces the app's servers here: subscription bookkeeping. A
 * user's plan (subscriptions/users/<uid>/current in the device database) covers as many of the
 * devices they own that need a subscription as the plan has devices; a device the registry marks
 * paid needs no plan. A plan past its expiry time turns "expired" and stops covering devices.
 */
package localbackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Subscriptions {

    static final String ACTIVE = "active";
    static final String EXPIRED = "expired";

    private Subscriptions() {
    }

    /** The user's current plan as stored (null without one), expired first when its time is up. */
    static HashMap<String, Object> current(String uid) {
        HashMap<String, Object> plan = Store.readMap(Store.deviceDb(), Store.currentPlan(uid));
        long now = System.currentTimeMillis();
        if (plan != null && ACTIVE.equals(plan.get("paymentStatus"))
                && Store.asLong(plan.get("expiryTime"), 0) <= now) {
            Map<String, Object> update = new LinkedHashMap<>();
            update.put(Store.currentPlan(uid) + "/paymentStatus", EXPIRED);
            update.put(Store.currentPlan(uid) + "/lastUpdate", now);
            for (String serial : paidByPlan(uid)) {
                putPaymentOk(serial, false, update);
            }
            Store.write(Store.deviceDb(), update);
            plan.put("paymentStatus", EXPIRED);
            plan.put("lastUpdate", now);
        }
        return plan;
    }

    /** How many devices the plan covers: none unless it is active. */
    static int capacity(Map<String, Object> plan) {
        if (plan == null || !ACTIVE.equals(plan.get("paymentStatus"))) {
            return 0;
        }
        Registry.PlanOnSale onSale = LocalBackend.registry().plan((String) plan.get("subscriptionId"));
        return onSale != null ? onSale.devices : (int) Store.asLong(plan.get("size"), 0);
    }

    /** The user's owned devices that need a subscription and are paid through the plan. */
    static List<String> paidByPlan(String uid) {
        List<String> paid = new ArrayList<>();
        for (String serial : Store.ownedBy(uid)) {
            Registry.Pad pad = LocalBackend.registry().pads.get(serial);
            if (pad == null || !pad.subscriptionRequired || pad.paymentOk) {
                continue;
            }
            if (Store.isTrue(Store.read(Store.deviceDb(), Store.clearData(serial) + "/paymentOk"))) {
                paid.add(serial);
            }
        }
        return paid;
    }

    /** Whether the user's plan still has room for one more device. */
    static boolean hasRoom(String uid) {
        return capacity(current(uid)) > paidByPlan(uid).size();
    }

    /** Adds to update the paymentOk of the device's data and of every shared user's copy of it. */
    static void putPaymentOk(String serial, boolean paymentOk, Map<String, Object> update) {
        if (Store.read(Store.deviceDb(), Store.clearData(serial)) == null) {
            return;
        }
        update.put(Store.clearData(serial) + "/paymentOk", paymentOk);
        for (String uid : Store.sharedDataUsers(serial)) {
            update.put(Store.sharedData(serial, uid) + "/clearData/paymentOk", paymentOk);
        }
    }
}
