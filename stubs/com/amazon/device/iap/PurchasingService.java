/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served and needs the
 * Appstore: only the members the project calls. It answers as an unpaid store; see
 * PurchasingService.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Holds no products and no receipts, and every purchase fails, unless a test's own call puts
 * products or another purchase outcome in; a successful purchase leaves its receipt. Every answer
 * goes to the registered listener on the main thread.
 */
public final class PurchasingService {

    private static final String USER_ID = UUID.randomUUID().toString();
    private static final Map<String, Product> products = new HashMap<>();
    private static final Map<String, Receipt> receipts = new HashMap<>();
    private static final Map<String, PurchaseResponse.RequestStatus> purchaseOutcomes = new HashMap<>();
    private static final Map<String, FulfillmentResult> fulfillments = new HashMap<>();
    private static PurchasingListener listener;

    private PurchasingService() {}

    /** For tests only: the store offers this product. */
    public static void addProduct(Product product) {
        products.put(product.getSku(), product);
    }

    /** For tests only: how a purchase of this SKU ends. */
    public static void setPurchaseOutcome(String sku, PurchaseResponse.RequestStatus status) {
        purchaseOutcomes.put(sku, status);
    }

    /** The fulfilment reported for a SKU, or null. */
    public static FulfillmentResult getFulfillment(String sku) {
        return fulfillments.get(sku);
    }

    /** For tests only: back to an unpaid store. */
    public static void reset() {
        products.clear();
        receipts.clear();
        purchaseOutcomes.clear();
        fulfillments.clear();
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        UserData userData = userData();
        post(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userData)));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (products.containsKey(sku)) {
                found.put(sku, products.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        post(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, userData(), new ArrayList<>(receipts.values()), false);
        post(() -> listener.onPurchaseUpdatesResponse(response));
    }

    public static void purchase(String sku) {
        PurchaseResponse.RequestStatus status = purchaseOutcomes.getOrDefault(sku, PurchaseResponse.RequestStatus.FAILED);
        Receipt receipt = null;
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            receipt = new Receipt(UUID.randomUUID().toString(), sku, false);
            receipts.put(sku, receipt);
        }
        PurchaseResponse response = new PurchaseResponse(status, receipt);
        post(() -> listener.onPurchaseResponse(response));
    }

    public static void notifyFulfillment(String sku, FulfillmentResult result) {
        fulfillments.put(sku, result);
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static UserData userData() {
        return new UserData(USER_ID, Locale.getDefault().getCountry());
    }
}
