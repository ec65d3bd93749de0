/*
 * Stand-in for the Google Play Billing Library (4.x API), which needs the Play Store service: only
 * the members the project calls. It answers as an unpaid store; see BillingClient.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    public static final class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }

    private SkuDetails skuDetails;

    public static Builder newBuilder() {
        return new Builder();
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
