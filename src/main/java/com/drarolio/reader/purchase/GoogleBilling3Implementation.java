/*
 * Connects a Capacitor plugin call to Play Billing: each public request first obtains a ready
 * BillingClient through initBillingClient, then chains futures that query owned purchases and
 * product details and end in finishRequest or finishWithThrowable. Product details and verified
 * purchases are cached in the products and purchases maps and reused by later requests. A purchase
 * launches the billing flow and parks a future in pendingPurchases, which onPurchasesUpdated
 * completes when the store reports back. initialize must run first, because it loads the signing
 * key and the subscription id set that querySkuDetails and verifyPurchase read.
 */
package com.drarolio.reader.purchase;

import android.app.Activity;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the PurchasesUpdatedListener of every BillingClient it builds, so
 * billing-flow results and purchase updates come back through onPurchasesUpdated.
 */
public class GoogleBilling3Implementation extends DefaultStoreImplementation implements PurchasesUpdatedListener {

    /**
     * Sent as the platform field of each receipt built by purchaseToJSON.
     */
    public static final String PLATFORM = "google-playstore";

    private Activity activity;
    private BillingClient billingClient;
    /**
     * Base64 X.509-encoded public key read from config by initialize; verifyPurchase returns false
     * for every purchase while it is null.
     */
    private String key;
    /**
     * Product ids to be queried as subscriptions; any id not in this set is queried as an in-app
     * product.
     */
    private Set<String> subscriptions;
    // Cache for products
    private Map<String, SkuDetails> products;
    /**
     * Verified, purchased entries keyed by product id; reload replaces the whole map, and
     * onPurchasesUpdated adds to it.
     */
    private Map<String, Purchase> purchases;
    /**
     * Futures returned by purchase(String), keyed by product id, waiting for onPurchasesUpdated; a
     * second purchase of the same id replaces the earlier entry.
     */
    private final Map<String, CompletableFuture<Purchase>> pendingPurchases = new HashMap<>();

    @Override
    public void onStart(IStoreImplementationHandler handler) {
        super.onStart(handler);
        // The activity is required both to build the BillingClient and to launch the billing flow.
        activity = handler.getActivity();
    }

    @Override
    public void onDestroy() {
        // Ending the connection here means a later request builds a fresh client in
        // initBillingClient.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
        activity = null;
    }

    @Override
    public void initialize(PluginCall pluginCall) {
        Log.v("Purchase", "Initialization Google Billing 3 Implementation...");
        JSONObject config = pluginCall.getObject("config");
        try {
            // getString throws when key is absent, so a config without a key fails the call, while
            // subscriptions is optional and defaults to an empty set.
            key = config.getString("key");
            subscriptions = new HashSet<>();
            JSONArray array = config.optJSONArray("subscriptions");
            if (array != null) {
                for (int i = 0; i < array.length(); i++)
                    subscriptions.add(array.getString(i));
            }
        } catch(JSONException e) {
            finishWithException(e);
            return;
        }
        // Connecting here reports a billing setup failure at initialization time rather than on
        // the first purchase.
        CompletableFuture<BillingClient> billingClient = initBillingClient();
        billingClient.thenRun(() -> {
            finishRequest(true);
            initialized = true;
        })
        .exceptionally(throwable -> {
            finishWithThrowable(throwable);
            initialized = false;
            // Clearing the field makes the next request build a new client instead of reusing the
            // one that failed setup.
            this.billingClient = null;
            return null;
        });
    }

    @Override
    public void restore(PluginCall pluginCall) {
        Log.v("Purchase", "Restore");
        // Restoring is the same as reloading, because reload re-reads owned purchases from the
        // store.
        reload(pluginCall);
    }

    @Override
    public void reload(PluginCall pluginCall) {
        Set<String> productIds = new HashSet<>();
        try {
            // A missing productIdentifiers array ends in a null array and a NullPointerException
            // here, which the JSONException catch does not handle.
            JSONArray array = pluginCall.getArray("productIdentifiers");
            for (int i = 0; i < array.length(); i++)
                productIds.add(array.getString(i));
        } catch(JSONException e) {
            finishWithException(e);
            return;
        }
        Log.v("Purchase", "Reload: " + productIds + " " + subscriptions);
        CompletableFuture<BillingClient> billingClient = initBillingClient();
        billingClient
        .thenCompose(r -> queryPurchases())
        .thenCompose(purchases -> {
            this.purchases = purchases;
            if (this.purchases == null) {
                this.purchases = new HashMap<>();
            }
            // Execute the SKU details query for requested products and owned products
            Set<String> productIdsToQuery = Stream.of(productIds, this.purchases.keySet()).flatMap(Collection::stream).collect(Collectors.toSet());
            return querySkuDetails(productIdsToQuery);
        })
        .thenApply(skus -> {
            if (products == null) {
                products = new HashMap<>();
            }
            // Merged into the cache rather than replacing it, so details from earlier queries stay
            // available to getProduct.
            products.putAll(skus);
            JSONObject r = new JSONObject();
            for (String productId : skus.keySet()) {
                SkuDetails skuDetails = products.get(productId);
                // Convert skuDetails to JSONObject
                if (skuDetails != null) {
                    try {
                        JSONObject s = skuDetailsToJSON(skuDetails);
                        r.put(productId, s);
                    } catch (JSONException e) {
                        // Wrapping in RuntimeException lets the failure travel down the chain to
                        // finishWithThrowable.
                        throw new RuntimeException(e);
                    }
                }
            }
            return r;
        })
        .thenAccept(this::finishRequest)
        .exceptionally(this::finishWithThrowable);
    }
    @Override
    public void purchase(PluginCall pluginCall) {
        String productId = pluginCall.getString("productIdentifier");
        CompletableFuture<BillingClient> billingClient = initBillingClient();
        // An already-owned product is answered from the cached or queried purchase without
        // launching the billing flow again.
        billingClient
        .thenCompose(r -> getPurchase(productId))
        .thenCompose(purchase -> {
            if (purchase != null) {
                return CompletableFuture.completedFuture(purchase);
            }
            return purchase(productId);
        })
        .thenApply(purchase -> {
            // Reads the cache directly; it is filled by reload or by getProduct inside
            // purchase(String), so a product already owned but never loaded gives noSuchProduct.
            SkuDetails skuDetails = this.products.get(productId);
            // Check if the product exists
            if (skuDetails == null) {
                throw new RuntimeException("err.purchase.noSuchProduct");
            }
            // Check if valid receipt
            if (purchase == null) {
                throw new RuntimeException("err.purchase.noSuchReceipt");
            }
            // check if the purchase is completed
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                throw new RuntimeException("err.purchase.notPurchased");
            }
            Log.v("Purchase", "On Purchase " + productId + " " + purchase.getPurchaseState());
            // Convert skuDetails to JSONObject
            try {
                return skuDetailsToJSON(skuDetails);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        })
        .thenAccept(this::finishRequest)
        .exceptionally(this::finishWithThrowable);
    }

    @Override
    public void receipt(PluginCall pluginCall) {
        String productIdentifier = pluginCall.getString("productIdentifier");
        Log.v("Purchase", "Receipt: " + productIdentifier);

        CompletableFuture<BillingClient> billingClient = initBillingClient();
        billingClient
        .thenCompose(r -> getPurchase(productIdentifier))
        .thenApply(purchase -> {
            // Check if the purchase exists
            if (purchase == null) {
                throw new RuntimeException("err.purchase.noSuchReceipt");
            }
            // Check if the purchase is completed
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                throw new RuntimeException("err.purchase.notPurchases");
            }
            try {
                // The returned receipt carries the original JSON and its signature, so the caller
                // can check it independently.
                return purchaseToJSON(purchase);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        })
        .thenAccept(this::finishRequest)
        .exceptionally(this::finishWithThrowable);
    }


    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // ITEM_ALREADY_OWNED is treated like OK so that purchases delivered with it still complete
        // their pending futures.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK && billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // return error
            pendingPurchases.values().forEach(future -> future.completeExceptionally(new RuntimeException("err.purchase.notFinished")));
            return;
        }
        if (purchases == null) {
            return;
        }
        // Acknowledgement needs a connected client, so the loop runs once initBillingClient has
        // one.
        initBillingClient().thenAccept(client -> {
            for (Purchase purchase : purchases) {
                // Only the first SKU of each purchase is used as its key.
                String productId = purchase.getSkus().get(0);
                Log.v("Purchase", "On Updated " + productId + " " + purchase.getPurchaseState());
                // Both the state and the signature must pass; a pending or unsigned purchase is
                // neither cached nor acknowledged.
                boolean verified = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(purchase);
                if (verified) {
                    if (this.purchases == null) {
                        this.purchases = new HashMap<>();
                    }
                    this.purchases.put(productId, purchase);
                    // Only verified purchases are acknowledged; the result is logged and not
                    // passed to the caller.
                    if (!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams params =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        client.acknowledgePurchase(params, result -> Log.v("Purchase", "Acknowledged: " + productId + " " + result.getResponseCode()));
                    }
                }
                // If the product is pending, we complete the pending future
                if (pendingPurchases.containsKey(productId)) {
                    CompletableFuture<Purchase> future = pendingPurchases.get(productId);
                    if (future == null) {
                        break;
                    }
                    // The future fails for a purchase that is pending or fails verification, so
                    // the caller receives notFinished.
                    if (verified) {
                        future.complete(purchase);
                    } else {
                        future.completeExceptionally(new RuntimeException("err.purchase.notFinished"));
                    }
                    // Removing the entry lets a later purchase of the same product register a new
                    // future.
                    pendingPurchases.remove(productId);
                }
            }
        });

    }

    /**
     * Uses billingClient and activity directly, so callers must first get a ready client from
     * initBillingClient.
     */
    CompletableFuture<Purchase> purchase(final String productId) {
        return getProduct(productId)
        .thenCompose(skuDetails -> {
            if (skuDetails == null) {
                throw new RuntimeException("err.purchase.noSuchProduct");
            }
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();

            // OK here only means the purchase UI started; the outcome comes later through
            // onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(activity, billingFlowParams);
            CompletableFuture<Purchase> future = new CompletableFuture<>();
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // When the flow cannot start, the future fails at once and nothing is left in
                // pendingPurchases.
                future.completeExceptionally(new BillingException(result.getResponseCode()));
            } else {
                // store the pending purchase
                pendingPurchases.put(productId, future);
            }
            return future;
        });
    }
    /**
     * Reuses the current client when it is ready; otherwise ends it and builds a new one whose
     * listener is this object, so purchase updates reach onPurchasesUpdated.
     */
    CompletableFuture<BillingClient> initBillingClient() {
        CompletableFuture<BillingClient> future = new CompletableFuture<>();
        if (billingClient != null) {
            // check if billing client is ready
            if (billingClient.isReady()) {
                future.complete(billingClient);
                return future;
            }
            // release billing client instance
            billingClient.endConnection();
            billingClient = null;
        }
        // initialize billing client instance
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this).build();
        // The future completes only when setup finishes, with the client on OK or a
        // BillingException carrying the response code.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                boolean isSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                if (!isSuccess) {
                    future.completeExceptionally(new BillingException(billingResult.getResponseCode()));
                } else {
                    future.complete(billingClient);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Dropping the reference makes the next initBillingClient call build and connect a
                // new client.
                billingClient = null;
            }
        });
        return future;
    }

    /**
     * Returns the product details from local cache
     * Note: product details are cached in the local cache
     * */
    protected CompletableFuture<SkuDetails> getProduct(String productId) {
        SkuDetails skuDetails = products == null ? null : products.get(productId);
        if (skuDetails != null) {
            return CompletableFuture.completedFuture(skuDetails);
        }
        // The product is not in the cache, so we should execute the query
        return querySkuDetails(Collections.singleton(productId)).thenApply(skus -> {
            if (skus == null) {
                return null;
            }
            if (products == null) {
                products = new HashMap<>();
            }
            products.putAll(skus);
            return products.get(productId);
        });
    }
    /**
     * Execute the query to get product details
     *
     * The in-app and subscription queries are executed concurrently
     *
     * */
    CompletableFuture<Map<String, SkuDetails>> querySkuDetails(Set<String> skuList) {
        // For example, with subscriptions {s1, s2} and a request for {a, s1}, the in-app query
        // asks for {a} and the subscription query asks for {s1, s2}.
        Set<String> inapp = skuList.stream().filter(sku -> !subscriptions.contains(sku)).collect(Collectors.toSet());
        // The subscription query takes the whole configured set, not only the requested ids.
        Set<String> subs = new HashSet<>(subscriptions);
        CompletableFuture<Map<String, SkuDetails>> inappFuture = querySkuDetails(inapp, BillingClient.SkuType.INAPP);
        CompletableFuture<Map<String, SkuDetails>> subsFuture = querySkuDetails(subs, BillingClient.SkuType.SUBS);
        // Wait for all the futures to be done
        return CompletableFuture.allOf(inappFuture, subsFuture).thenApply(unused ->
                Stream.of(inappFuture, subsFuture)
                        .map(CompletableFuture::join)
                        .map(Map::entrySet)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

    CompletableFuture<Map<String, SkuDetails>> querySkuDetails(Set<String> skuList, String skuType) {
        // An empty set skips the store call and completes at once with an empty map.
        if (skuList == null || skuList.isEmpty()) {
            return CompletableFuture.completedFuture(new HashMap<>());
        }
        // build list of requested SKUs an specify product type
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(new ArrayList<>(skuList))
                .setType(skuType).build();
        CompletableFuture<Map<String, SkuDetails>> future = new CompletableFuture<>();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            boolean isSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            // Make sure that result was sucessful:
            if (!isSuccess) {
                future.completeExceptionally(new BillingException(billingResult.getResponseCode()));
            } else {
                Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                if (skuDetailsList != null) {
                    for (SkuDetails skuDetails : skuDetailsList) {
                        // Keyed by SKU, so details for ids the store does not know are just absent
                        // from the map.
                        skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                    }
                }
                future.complete(skuDetailsMap);
            }
        });
        return future;
    }

    /**
     * Returns the cached purchase when present; otherwise the store query result is only read and
     * not written to the purchases cache.
     */
    protected CompletableFuture<Purchase> getPurchase(String productId) {
        Purchase purchase = this.purchases == null ? null : this.purchases.get(productId);
        if (purchase != null) {
            return CompletableFuture.completedFuture(purchase);
        }
        // If the product is not in the cache, we should execute the query
        return queryPurchases().thenApply(purchases -> {
            if (purchases == null) {
                return null;
            }
            return purchases.get(productId);
        });
    }
    /**
     * Merges the in-app and subscription purchase maps; like querySkuDetails, toMap throws if one
     * id is in both.
     */
    protected CompletableFuture<Map<String, Purchase>> queryPurchases () {
        List<CompletableFuture<Map<String, Purchase>>> list = Arrays.asList(
                queryPurchases(BillingClient.SkuType.INAPP),
                queryPurchases(BillingClient.SkuType.SUBS)
        );
        return CompletableFuture.allOf(list.toArray(new CompletableFuture[0]))
                .thenApply(unused -> list.stream()
                        .map(CompletableFuture::join)
                        .map(Map::entrySet)
                        .flatMap(Collection::stream)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                );
    }

    protected CompletableFuture<Map<String, Purchase>> queryPurchases(final String skuType) {
        CompletableFuture<Map<String, Purchase>> future = new CompletableFuture<>();
        // A failed response fails the whole future, so queryPurchases fails if either type fails.
        billingClient.queryPurchasesAsync(skuType, (billingResult, purchaseList) -> {
            boolean isSuccess = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
            // Make sure that result was sucessful:
            if (!isSuccess) {
                future.completeExceptionally(new BillingException(billingResult.getResponseCode()));
                return;
            }
            Map<String, Purchase> purchases = new HashMap<>();
            for (Purchase purchase : purchaseList) {
                // If the purchase is not purchased, we don't want to return it
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !verifyPurchase(purchase)) {
                    continue;
                }
                // A purchase with several SKUs is stored under each of them.
                purchase.getSkus().forEach(sku -> purchases.put(sku, purchase));
            }
            future.complete(purchases);
        });
        return future;
    }

    /**
     * Checks the store signature over the purchase's original JSON with the configured public key;
     * a missing key, signature or JSON, a bad Base64 string or a crypto error all give false
     * instead of throwing.
     */
    private boolean verifyPurchase(Purchase purchase) {
        if (key == null || purchase.getSignature() == null || purchase.getOriginalJson() == null) {
            return false;
        }
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signed data is the exact original JSON string encoded as UTF-8; any other form
            // of the purchase would not match the signature.
            verifier.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w("Purchase", "Signature verification failed", e);
            return false;
        }
    }

    protected JSONObject skuDetailsToJSON(SkuDetails skuDetails) throws JSONException {
        // Ownership comes from the purchases cache, so the status is only as current as the last
        // purchase query or update.
        final Purchase purchase = purchases == null ? null : purchases.get(skuDetails.getSku());
        boolean purchased = purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
        String status = purchased ? "owned" : "available";
        JSONObject result = new JSONObject();
        result.put("productIdentifier", skuDetails.getSku());
        result.put("title", skuDetails.getTitle());
        result.put("description", skuDetails.getDescription());
        JSONObject priceObject = new JSONObject(skuDetails.getOriginalJson());
        // Micros are converted to currency units, for example 4990000 micros becomes 4.99.
        result.put("price", priceObject.getLong("price_amount_micros") / 1e6);
        result.put("currency", priceObject.getString("price_currency_code"));
        result.put("localizedPrice", skuDetails.getPrice());
        result.put("status", status);
        if (skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
            JSONObject periods = new JSONObject();
            // Subscriptions always get a periods object, empty unless the subscription is owned.
            result.put("periods", periods);
            if (purchased) {
                // The purchase time, a millisecond count, becomes a string used both as the key
                // and as the purchaseDate value.
                String purchaseDate = String.valueOf(purchase.getPurchaseTime());
                JSONObject period = new JSONObject();
                period.put("purchaseDate", purchaseDate);
                periods.put(purchaseDate, period);
            }
        }
        return  result;
    }

    protected JSONObject purchaseToJSON(Purchase purchase) throws JSONException {
        JSONObject result = new JSONObject();
        // Only the first SKU is reported, matching the key used in onPurchasesUpdated.
        result.put("productIdentifier", purchase.getSkus().get(0));
        result.put("transactionIdentifier", purchase.getOrderId());
        result.put("platform", PLATFORM);
        result.put("data", purchase.getOriginalJson());
        result.put("signature", purchase.getSignature());
        return result;
    }
}
