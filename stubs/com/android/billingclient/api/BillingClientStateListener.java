package com.android.billingclient.api;

/**
 * Stand-in for com.android.billingclient.api.BillingClientStateListener (Play Billing Library
 * 3.x).
 */
public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
