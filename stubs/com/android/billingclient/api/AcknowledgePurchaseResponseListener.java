package com.android.billingclient.api;

/**
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener (Play Billing
 * Library 3.x).
 */
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
