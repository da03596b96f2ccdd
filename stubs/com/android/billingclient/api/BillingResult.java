package com.android.billingclient.api;

/**
 * Stand-in for com.android.billingclient.api.BillingResult (Play Billing Library 3.x): a response
 * code of BillingClient.BillingResponseCode and a debug message.
 */
public class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
