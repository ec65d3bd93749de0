/*
 * Exercises PurchasePlugin against Google Play by default and against Amazon when the manufacturer
 * is "Amazon". The static store classes are cleared before each test and filled with products,
 * purchases and outcomes. Google Play purchases count only when their RSA signature verifies
 * against the public key passed to initialize. Before initialize, calls reject with
 * "err.purchase.notInitialized".
 */
package com.drarolio.reader.purchase;

import static com.drarolio.yourfundi.reader.ReaderBridge.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.drarolio.yourfundi.reader.ReaderBridge;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {

    private KeyPair storeKey;

    @Before
    public void unpaidStores() throws Exception {
        // Clears the products, purchases and outcomes that earlier tests put in the static store
        // classes.
        BillingClient.reset();
        PurchasingService.reset();
        // Each test gets a fresh key pair. Only purchases signed with its private key should
        // verify.
        storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Test
    public void googlePlayAnswersAsAnUnpaidStore() throws Exception {
        ReaderBridge bridge = new ReaderBridge();
        JSONObject products = json("productIdentifiers", new JSONArray().put("issue.1").put("issue.2"));
        assertEquals("err.purchase.notInitialized", bridge.reject("PurchasePlugin", "reload", products));
        initialize(bridge);
        // With no products known, reload and restore resolve an empty object.
        assertEquals(0, bridge.resolve("PurchasePlugin", "reload", products).length());
        assertEquals(0, bridge.resolve("PurchasePlugin", "restore", products).length());
        assertTrue(bridge.reject("PurchasePlugin", "purchase", json("productIdentifier", "issue.1")).contains("err.purchase.noSuchProduct"));
        assertTrue(bridge.reject("PurchasePlugin", "receipt", json("productIdentifier", "issue.1")).contains("err.purchase.noSuchReceipt"));
    }

    @Test
    public void googlePlayReportsOnlyPurchasesWhoseSignatureVerifies() throws Exception {
        BillingClient.addSkuDetails(product("issue.1"));
        BillingClient.addSkuDetails(product("issue.2"));
        Purchase owned = purchase("issue.1", storeKey.getPrivate());
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, owned);
        // This purchase is signed with an unrelated key, so it must not be reported as owned.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, purchase("issue.2", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
        ReaderBridge bridge = initialize(new ReaderBridge());

        JSONObject products = bridge.resolve("PurchasePlugin", "reload", json("productIdentifiers", new JSONArray().put("issue.1").put("issue.2")));
        assertEquals("owned", products.getJSONObject("issue.1").getString("status"));
        // The price is price_amount_micros divided by one million: 1990000 gives 1.99.
        assertEquals(1.99, products.getJSONObject("issue.1").getDouble("price"), 0);
        assertEquals("EUR", products.getJSONObject("issue.1").getString("currency"));
        assertEquals("available", products.getJSONObject("issue.2").getString("status"));

        JSONObject receipt = bridge.resolve("PurchasePlugin", "receipt", json("productIdentifier", "issue.1"));
        // The receipt's transaction identifier is the purchase's orderId.
        assertEquals("GPA.issue.1", receipt.getString("transactionIdentifier"));
        assertEquals(owned.getOriginalJson(), receipt.getString("data"));
        assertEquals(owned.getSignature(), receipt.getString("signature"));
        assertTrue(bridge.reject("PurchasePlugin", "receipt", json("productIdentifier", "issue.2")).contains("err.purchase.noSuchReceipt"));
    }

    @Test
    public void googlePlayPurchaseFlowEndsUnpaidUnlessTheStorePays() throws Exception {
        BillingClient.addSkuDetails(product("issue.3"));
        ReaderBridge bridge = initialize(new ReaderBridge());
        // With no flow outcome set, the purchase flow ends without paying and the call rejects.
        assertTrue(bridge.reject("PurchasePlugin", "purchase", json("productIdentifier", "issue.3")).contains("err.purchase.notFinished"));

        Purchase paid = purchase("issue.3", storeKey.getPrivate());
        BillingClient.setFlowOutcome(BillingClient.BillingResponseCode.OK, Collections.singletonList(paid));
        assertEquals("owned", bridge.resolve("PurchasePlugin", "purchase", json("productIdentifier", "issue.3")).getString("status"));
        // A paid purchase must also be acknowledged with the store.
        assertTrue(paid.isAcknowledged());
    }

    @Test
    public void amazonAnswersAsAnUnpaidStoreUnlessAPurchaseSucceeds() throws Exception {
        ShadowBuild.setManufacturer("Amazon");
        ReaderBridge bridge = new ReaderBridge();
        // Amazon needs no key, so initialize resolves true without a config.
        assertEquals(true, bridge.resolve("PurchasePlugin", "initialize", json()).get("value"));
        assertEquals(0, bridge.resolve("PurchasePlugin", "reload", json("productIdentifiers", new JSONArray().put("issue.1").put("issue.2"))).length());
        assertEquals("err.purchase.failed", bridge.reject("PurchasePlugin", "purchase", json("productIdentifier", "issue.1")));
        assertEquals(0, bridge.resolve("PurchasePlugin", "reload", json("productIdentifiers", new JSONArray().put("issue.1"))).length());

        PurchasingService.addProduct(new Product("issue.4", "Issue 4", "The fourth issue", "$4.99"));
        PurchasingService.setPurchaseOutcome("issue.4", PurchaseResponse.RequestStatus.SUCCESSFUL);
        JSONObject product = bridge.resolve("PurchasePlugin", "purchase", json("productIdentifier", "issue.4"));
        assertEquals("owned", product.getString("status"));
        // The price is read from the display string "$4.99".
        assertEquals(4.99, product.getDouble("price"), 0);
        // A successful Amazon purchase must be reported back to the store as fulfilled.
        assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("issue.4"));
        assertEquals("issue.4", bridge.resolve("PurchasePlugin", "receipt", json("productIdentifier", "issue.4")).getString("productIdentifier"));
    }

    private ReaderBridge initialize(ReaderBridge bridge) throws Exception {
        // getEncoded gives the X.509 form of the public key, sent Base64-encoded as the config
        // key.
        String key = Base64.getEncoder().encodeToString(storeKey.getPublic().getEncoded());
        assertEquals(true, bridge.resolve("PurchasePlugin", "initialize", json("config", json("key", key))).get("value"));
        return bridge;
    }

    private static SkuDetails product(String sku) throws Exception {
        return new SkuDetails(json("productId", sku, "type", "inapp", "title", sku, "description", sku,
                "price", "1,99 €", "price_amount_micros", 1990000, "price_currency_code", "EUR").toString());
    }

    /**
     * Builds a purchase whose signature is SHA1withRSA over the UTF-8 bytes of its JSON, which is
     * what the plugin verifies.
     */
    private static Purchase purchase(String sku, PrivateKey signingKey) throws Exception {
        String data = json("orderId", "GPA." + sku, "productId", sku, "purchaseTime", 1700000000000L,
                "purchaseState", 0, "purchaseToken", "token." + sku).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signingKey);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return new Purchase(data, Base64.getEncoder().encodeToString(signature.sign()));
    }
}
