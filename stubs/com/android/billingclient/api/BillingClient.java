/*
 * Stand-in for the Google Play Billing Library (4.x API), which needs the Play Store service: only
 * the members the project calls. It answers as an unpaid store; see BillingClient.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no products and no purchases, and a purchase flow ends USER_CANCELED, unless a test's own
 * call puts products, purchases or another flow outcome in. Every answer is posted to the main
 * thread, as the store's would be.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int USER_CANCELED = 1;
        public static final int OK = 0;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private static final Map<String, List<Purchase>> purchases = new HashMap<>();
    private static int flowResponseCode = BillingResponseCode.USER_CANCELED;
    private static List<Purchase> flowPurchases;

    /** For tests only: the store offers these details. */
    public static void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }

    /** For tests only: the user owns this purchase of the given type. */
    public static void addPurchase(String skuType, Purchase purchase) {
        purchases.computeIfAbsent(skuType, type -> new ArrayList<>()).add(purchase);
    }

    /** For tests only: the outcome of the next purchase flows. */
    public static void setFlowOutcome(int responseCode, List<Purchase> purchases) {
        flowResponseCode = responseCode;
        flowPurchases = purchases;
    }

    /** For tests only: back to an unpaid store. */
    public static void reset() {
        skuDetails.clear();
        purchases.clear();
        setFlowOutcome(BillingResponseCode.USER_CANCELED, null);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            SkuDetails details = skuDetails.get(sku);
            if (details != null && details.getType().equals(params.getSkuType())) {
                found.add(details);
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>(purchases.getOrDefault(skuType, Collections.emptyList()));
        main.post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
    }

    /** A paid outcome's purchases are held from then on, under the type of the flow's product. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult outcome = new BillingResult(flowResponseCode);
        List<Purchase> outcomePurchases = flowPurchases;
        if (flowResponseCode == BillingResponseCode.OK && outcomePurchases != null) {
            for (Purchase purchase : outcomePurchases) {
                addPurchase(params.getSkuDetails().getType(), purchase);
            }
        }
        main.post(() -> listener.onPurchasesUpdated(outcome, outcomePurchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (List<Purchase> list : purchases.values()) {
            for (Purchase purchase : list) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.acknowledged = true;
                }
            }
        }
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
    }
}
