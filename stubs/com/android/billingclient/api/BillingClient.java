/*
 * Each instance keeps its own ready flag and, under testPurchasesComplete, its own owned
 * purchases, which are guarded by locking that list; the parsed catalogue is shared by every
 * instance.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for com.android.billingclient.api.BillingClient (Play Billing Library 3.x, not served
 * here): an app store that answers unpaid. Setup succeeds; SKU details come from catalogue.json
 * beside this file; queryPurchases finds no purchase; a billing flow starts (OK) and never
 * completes a purchase: the PurchasesUpdatedListener then hears USER_CANCELED with a null list.
 * Listeners are called on the main thread, as the real ones are.
 */
public class BillingClient {

    /**
     * Tests only: nothing in src/main or stubs sets it. While true, launchBillingFlow completes a
     * PURCHASED, unacknowledged purchase of the chosen SKU, which this client's queryPurchases then
     * lists (replacing the purchase named by setOldSku) and acknowledgePurchase acknowledges.
     */
    public static volatile boolean testPurchasesComplete = false;

    private static final String CATALOGUE = "com/android/billingclient/api/catalogue.json";
    private static Map<String, String> catalogue;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    // Purchases completed through this client; only ever filled under testPurchasesComplete.
    private final List<Purchase> owned = new ArrayList<>();
    private volatile boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored; the real builder needs it to bind to the Play Store service.
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        // Always reports OK on the main thread and never calls onBillingServiceDisconnected,
        // whereas the real client binds to Play and can fail or lose the connection.
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    /** Answers, in the order asked, the catalogue entries of the requested ids and type. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onSkuDetailsResponse(disconnected(), null));
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            // Unknown ids are skipped silently; the first call loads the catalogue and throws
            // IllegalStateException if that resource is absent or not a JSON array.
            String json = catalogue().get(sku);
            if (json != null) {
                SkuDetails details = parse(json);
                if (details.getType().equals(params.skuType)) {
                    found.add(details);
                }
            }
        }
        main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned) {
                String json = catalogue().get(purchase.getSku());
                if (json != null && parse(json).getType().equals(skuType)) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    /**
     * Returns OK and then tells the PurchasesUpdatedListener that the user cancelled, unless a test
     * has set testPurchasesComplete.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return disconnected();
        }
        if (params.skuDetails == null) {
            return new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "SKU details can't be null.");
        }
        if (!testPurchasesComplete) {
            // The activity is not used and no purchase screen opens, unlike the real client, which
            // shows Play's purchase UI on it.
            main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null));
            return new BillingResult(BillingResponseCode.OK, "");
        }
        Purchase purchase;
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA." + UUID.randomUUID());
            json.put("packageName", activity.getPackageName());
            json.put("productId", params.skuDetails.getSku());
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("autoRenewing", true);
            json.put("acknowledged", false);
            purchase = new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        synchronized (owned) {
            if (params.oldPurchaseToken != null) {
                for (int i = owned.size() - 1; i >= 0; i--) {
                    if (owned.get(i).getPurchaseToken().equals(params.oldPurchaseToken)) {
                        owned.remove(i);
                    }
                }
            }
            owned.add(purchase);
        }
        main.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            main.post(() -> listener.onAcknowledgePurchaseResponse(disconnected()));
            return;
        }
        BillingResult result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        synchronized (owned) {
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                    try {
                        owned.set(i, owned.get(i).acknowledged());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    result = new BillingResult(BillingResponseCode.OK, "");
                }
            }
        }
        final BillingResult answer = result;
        main.post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Service disconnected.");
    }

    private static SkuDetails parse(String json) {
        try {
            return new SkuDetails(json);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The catalogue file as productId -> its SkuDetails JSON. */
    private static synchronized Map<String, String> catalogue() {
        if (catalogue == null) {
            Map<String, String> entries = new LinkedHashMap<>();
            try (InputStream in = BillingClient.class.getClassLoader().getResourceAsStream(CATALOGUE)) {
                if (in == null) {
                    throw new IllegalStateException("missing " + CATALOGUE);
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONArray products = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                for (int i = 0; i < products.length(); i++) {
                    JSONObject product = products.getJSONObject(i);
                    entries.put(product.getString("productId"), product.toString());
                }
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("unreadable " + CATALOGUE, e);
            }
            catalogue = entries;
        }
        return catalogue;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks here: the real build() throws IllegalArgumentException for a null listener or
         * when enablePendingPurchases() was not called, a no-op in this stub.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }
}
