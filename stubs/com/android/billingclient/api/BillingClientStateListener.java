/*
 * Stand-in for the Google Play Billing Library (4.x API), which needs the Play Store service: only
 * the members the project calls. It answers as an unpaid store; see BillingClient.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
