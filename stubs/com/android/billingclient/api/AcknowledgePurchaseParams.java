/*
 * Stand-in for the Google Play Billing Library (4.x API), which needs the Play Store service: only
 * the members the project calls. It answers as an unpaid store; see BillingClient.
 */
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {

    public static final class Builder {
        private final AcknowledgePurchaseParams params = new AcknowledgePurchaseParams();

        public Builder setPurchaseToken(String purchaseToken) {
            params.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return params;
        }
    }

    private String purchaseToken;

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
