package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for com.android.billingclient.api.Purchase (Play Billing Library 3.x): a purchase read
 * from the store's JSON as the real class does (productId, purchaseToken, purchaseState with 4 =
 * pending, acknowledged). getOriginalJson() is that JSON.
 */
public class Purchase {

    private final String originalJson;
    private final String signature;
    private final JSONObject parsed;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsed = new JSONObject(jsonPurchaseInfo);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getPurchaseToken() {
        return parsed.optString("token", parsed.optString("purchaseToken"));
    }

    public int getPurchaseState() {
        return parsed.optInt("purchaseState", 0) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return parsed.optBoolean("acknowledged", true);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    /** The same purchase as the store reports it once acknowledged. */
    Purchase acknowledged() throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        json.put("acknowledged", true);
        return new Purchase(json.toString(), signature);
    }

    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public static class PurchasesResult {

        private final List<Purchase> purchasesList;

        PurchasesResult(List<Purchase> purchasesList) {
            this.purchasesList = purchasesList;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
