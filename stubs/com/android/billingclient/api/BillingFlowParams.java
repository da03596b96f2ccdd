/*
 * Builder collects the SKU and, for a plan change, the old SKU with its purchase token; build
 * copies them unchecked.
 */
package com.android.billingclient.api;

/**
 * Stand-in for com.android.billingclient.api.BillingFlowParams (Play Billing Library 3.x): the
 * SKU to buy and, for a plan change, the old SKU and its purchase token.
 */
public class BillingFlowParams {

    final SkuDetails skuDetails;
    final String oldSku;
    final String oldPurchaseToken;

    private BillingFlowParams(SkuDetails skuDetails, String oldSku, String oldPurchaseToken) {
        this.skuDetails = skuDetails;
        this.oldSku = oldSku;
        this.oldPurchaseToken = oldPurchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private SkuDetails skuDetails;
        private String oldSku;
        private String oldPurchaseToken;

        private Builder() {
        }

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setOldSku(String oldSku, String purchaseToken) {
            this.oldSku = oldSku;
            this.oldPurchaseToken = purchaseToken;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(skuDetails, oldSku, oldPurchaseToken);
        }
    }
}
