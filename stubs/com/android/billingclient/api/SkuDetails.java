package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for com.android.billingclient.api.SkuDetails (Play Billing Library 3.x): one product of
 * the store, read from its JSON as the real class does (productId, type, title, description,
 * price, price_amount_micros). The stand-in store takes them from catalogue.json beside this file.
 */
public class SkuDetails {

    private final JSONObject parsed;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsed = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return parsed.optString("productId");
    }

    public String getTitle() {
        return parsed.optString("title");
    }

    public String getDescription() {
        return parsed.optString("description");
    }

    public String getPrice() {
        return parsed.optString("price");
    }

    public long getPriceAmountMicros() {
        return parsed.optLong("price_amount_micros");
    }

    String getType() {
        return parsed.optString("type");
    }
}
