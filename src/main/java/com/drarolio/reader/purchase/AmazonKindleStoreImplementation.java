/*
 * Connects Amazon Appstore in-app purchasing to plugin calls, reporting results and errors through
 * the base class's single pending call. Each request method first stores one-shot delegates in
 * fields and then fires an asynchronous PurchasingService request. The listener callbacks pass
 * each response to whichever delegate is set, so the response to one request can start the next
 * step. Product data feeds registerProductData and then a paged purchase-updates fetch, whose
 * pages feed registerPurchases, before the call is resolved or a purchase is started. The
 * products, receipts, unavailable-SKU and userData fields are shared by every request and must
 * exist, so onStart has to run first.
 */
package com.drarolio.reader.purchase;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance registers itself as the SDK listener in initialize, so every SDK response arrives
 * through the callbacks below.
 */
public class AmazonKindleStoreImplementation
		extends DefaultStoreImplementation
		implements PurchasingListener {
	/**
	 * Reported as the "platform" field of each receipt object.
	 */
	public static final String PLATFORM = "amazon-appstore";
	/**
	 * Fallback currency when the marketplace is empty or has no currency for its region.
	 */
	private static final String DEFAULT_CURRENCY_CODE = "USD";
	private static final double DEFAULT_PRICE_AMOUNT = 0.0;

	/**
	 * Creates the caches, so it must run before any request; calling it again replaces them and
	 * drops cached products and receipts.
	 */
	@Override
	public void onStart(IStoreImplementationHandler handler) {
		super.onStart(handler);
		this.activity = handler.getActivity();
		this.products = new HashMap<>();
		this.unavailableProductIds = new HashSet<>();
		this.receipts = new HashMap<>();
	}

	/**
	 * Resets initialized so the next initialize registers the listener and fetches user data
	 * again; the products map and userData are kept.
	 */
	@Override
	public void onDestroy() {
		this.activity = null;
		this.receipts.clear();
		this.unavailableProductIds.clear();
		this.initialized = false;
	}

	@Override
	public void initialize(PluginCall call) {
		Log.v("Purchase", "Initialization Amazon Store Implementation...");
		// Finishes at once with value true; otherwise the call is settled later by
		// onUserDataResponse.
		if(isInitialized()) {
			Log.v("Purchase", "Already Initialized");
			finishRequest(true);
		}
		else {
			PurchasingService.registerListener(this.activity.getApplicationContext(), this);
			PurchasingService.getUserData();
		}

	}

	@Override
	public void restore(PluginCall call) {
		Log.v("Purchase", "Restore");
		reload(call);
	}

	/**
	 * Returns an object keyed by SKU whose entries carry an owned, unavailable or available
	 * status, after refreshing product data and all purchase pages.
	 */
	@Override
	public void reload(PluginCall call) {
		try {
			JSONArray productIdentifiers = call.getArray("productIdentifiers");
			// A set drops duplicate identifiers before the store request.
			Set<String> productIdentifiersSet = new HashSet<>();
			for(int i = 0; i < productIdentifiers.length(); i++) {
				productIdentifiersSet.add(productIdentifiers.getString(i));
			}

			// With no identifiers the call resolves with an empty object and the store is never
			// asked.
			if(productIdentifiersSet.isEmpty()) {
				finishRequest(new JSObject());
				return;
			}

			this.productDataDelegate = new IOnProductDataResponse() {
				@Override
				public void onProductDataResponse(ProductDataResponse response) {
					if(response.getRequestStatus().equals(ProductDataResponse.RequestStatus.SUCCESSFUL)) {
						registerProductData(response);
						PurchasingService.getPurchaseUpdates(true);
					}
					else {
						finishWithErrorMessage("err.purchase.requestFailure");
					}
				}
			};

			this.purchaseUpdatesDelegate = new IOnPurchaseUpdatesResponse() {
				@Override
				public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
					if(response.getRequestStatus().equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)) {
						registerPurchases(response);
						// The delegate stays installed while hasMore is true, so each page is
						// merged into receipts before the result is built.
						if(response.hasMore()) {
							PurchasingService.getPurchaseUpdates(true);
						}
						else {
							try {
								JSONObject resultProducts = new JSONObject();
								// Walks every cached product, so SKUs cached by earlier requests
								// appear in the result as well as the ones just requested.
								for(Product product : getProducts()) {
									// Owned wins over unavailable: a SKU that has a receipt and is
									// also in the unavailable set is reported as "owned".
									String state = receipts.containsKey(product.getSku()) ?
											"owned" :
											unavailableProductIds.contains(product.getSku()) ?
													"unavailable" :
													"available";
									resultProducts.put(product.getSku(), productToJSON(product, state));
								}
								finishRequest(resultProducts);
							}
							catch(JSONException e) {
								finishWithException(e);
							}

						}
					} else {
						finishWithErrorMessage("err.purchase.requestFailure");
					}
				}
			};

			Log.v("Purchase", "Reload: " + productIdentifiersSet.toString());
			// The delegates are set before this request so its response finds them.
			PurchasingService.getProductData(productIdentifiersSet);
		}
		catch(JSONException e) {
			finishWithException(e);
		}
		catch(RuntimeException e) {
			finishWithException(e);
		}
	}

	/**
	 * Resolves with the product marked owned, fetching product data and purchase history first if
	 * needed, and starts a store purchase only when no receipt exists.
	 */
	@Override
	public void purchase(PluginCall call) {
		try {
			String productIdentifier = call.getString("productIdentifier");
			Log.v("Purchase", "Purchase: " + productIdentifier);
			Product product = this.products.get(productIdentifier);
			Receipt receipt = this.receipts.get(productIdentifier);

			this.productDataDelegate = new IOnProductDataResponse() {
				@Override
				public void onProductDataResponse(ProductDataResponse response) {
					if(response.getRequestStatus().equals(ProductDataResponse.RequestStatus.SUCCESSFUL)) {
						registerProductData(response);
						PurchasingService.getPurchaseUpdates(true);
					}
					else {
						finishWithErrorMessage("err.purchase.requestFailure");
					}
				}
			};

			this.purchaseUpdatesDelegate = new IOnPurchaseUpdatesResponse() {
				@Override
				public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
					try {
						// Unlike reload, a failed status is not rejected here; control goes on to
						// the hasMore check.
						if(response.getRequestStatus().equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)) {
							registerPurchases(response);
						}
						if(response.hasMore()) {
							PurchasingService.getPurchaseUpdates(true);
						}
						else {
							if(receipts.containsKey(productIdentifier)) {
									finishRequest(productToJSON(products.get(productIdentifier),
										"owned"));
							}
							else {
								// Reached only after the last page shows no receipt; the outcome
								// arrives through purchaseDelegate.
								PurchasingService.purchase(productIdentifier);
							}
						}
					}
					catch(JSONException e) {
						AmazonKindleStoreImplementation.this.finishWithException(e);
					}
				}
			};

			this.purchaseDelegate = new IOnPurchaseResponse() {
				@Override
				public void onPurchaseResponse(PurchaseResponse response) {
					// SUCCESSFUL and ALREADY_PURCHASED both resolve as owned; any other status
					// rejects with err.purchase.failed.
					if(!response.getRequestStatus().equals(PurchaseResponse.RequestStatus.ALREADY_PURCHASED) &&
							!response.getRequestStatus().equals(PurchaseResponse.RequestStatus.SUCCESSFUL)) {
						finishWithErrorMessage("err.purchase.failed");
					}
					else {
						try {
							// Only a fresh purchase stores the receipt and reports fulfilment;
							// ALREADY_PURCHASED leaves receipts unchanged.
							if(response.getRequestStatus().equals(PurchaseResponse.RequestStatus.SUCCESSFUL)) {
								receipts.put(productIdentifier, response.getReceipt());
								PurchasingService.notifyFulfillment(productIdentifier, FulfillmentResult.FULFILLED);
							}
							finishRequest(productToJSON(products.get(productIdentifier), "owned"));
						}
						catch(JSONException e) {
							AmazonKindleStoreImplementation.this.finishWithException(e);
						}
					}
				}
			};

			// Both cached: resolves at once without contacting the store.
			if(product != null && receipt != null) {
				finishRequest(productToJSON(product, "owned"));
			}
			else if(product == null) {
				PurchasingService.getProductData(Collections.singleton(productIdentifier));
			}
			else {
				PurchasingService.getPurchaseUpdates(true);
			}
		}
		catch(JSONException e) {
			finishWithException(e);
		}
		catch(RuntimeException e) {
			finishWithException(e);
		}
	}

	/**
	 * Resolves with the receipt object for a SKU, or rejects with err.purchase.noSuchReceipt once
	 * every purchase page has been read.
	 */
	@Override
	public void receipt(PluginCall call) {
		try {
			final String productIdentifier = call.getString("productIdentifier");
			Log.v("Purchase", "Receipt: " + productIdentifier);
			final Product product = this.products.get(productIdentifier);
			final Receipt receipt = this.receipts.get(productIdentifier);

			this.productDataDelegate = new IOnProductDataResponse() {
				@Override
				public void onProductDataResponse(ProductDataResponse response) {
					if(response.getRequestStatus().equals(ProductDataResponse.RequestStatus.SUCCESSFUL)) {
						registerProductData(response);
						PurchasingService.getPurchaseUpdates(true);
					}
					else {
						finishWithErrorMessage("err.purchase.requestFailure");
					}
				}
			};

			this.purchaseUpdatesDelegate = new IOnPurchaseUpdatesResponse() {
				@Override
				public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
					try {
						if(response.getRequestStatus().equals(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)) {
							registerPurchases(response);
						}
						if(response.hasMore()) {
							PurchasingService.getPurchaseUpdates(true);
						}
						else {
							if(receipts.containsKey(productIdentifier)) {
								finishRequest(receiptToJSON(receipts.get(productIdentifier)));
							}
							else {
								finishWithErrorMessage("err.purchase.noSuchReceipt");
							}
						}
					}
					catch(JSONException e) {
						finishWithException(e);
					}
				}
			};

			// Any cache miss, even when only the receipt is missing, restarts the product-data
			// fetch.
			if(product != null && receipt != null) {
				finishRequest(receiptToJSON(receipt));
			} else {
				PurchasingService.getProductData(Collections.singleton(productIdentifier));
			}
		}
		catch(JSONException e) {
			finishWithException(e);
		}
		catch(RuntimeException e) {
			finishWithException(e);
		}
	}

	// ----------- INTERFACES PURCHASING -----------

	// O que acontece após PurchasingService.getUserData()
	@Override
	public void onUserDataResponse(UserDataResponse response) {
		Log.v("Purchase", "onUserDataResponse: " + response.getRequestStatus().toString());
		if(response.getRequestStatus().equals(UserDataResponse.RequestStatus.SUCCESSFUL)) {
			this.userData = response.getUserData();
			initialized = true;

			Log.d("Purchase", "Initialized");

			finishRequest(true);
		}
		else {
			finishWithErrorMessage("err.purchase.couldNotInitialize");
		}
	}

	// Interface para montar o map de Produtos
	private IOnProductDataResponse productDataDelegate;

	/**
	 * The delegate is cleared after one response, so a later product-data response with no new
	 * request is ignored.
	 */
	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		if(this.productDataDelegate != null) {
			this.productDataDelegate.onProductDataResponse(response);
			this.productDataDelegate = null;
		}
	}

	// Interface para montar o map de Receipts
	private IOnPurchaseUpdatesResponse purchaseUpdatesDelegate;

	/**
	 * Kept until the last page so every page of one fetch reaches the same delegate.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if(this.purchaseUpdatesDelegate != null) {
			this.purchaseUpdatesDelegate.onPurchaseUpdatesResponse(response);
			if(!response.hasMore()) {
				this.purchaseUpdatesDelegate = null;
			}
		}
	}

	// Interface para interceptar a compra
	private IOnPurchaseResponse purchaseDelegate;

	/**
	 * One-shot, like the product-data delegate.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if(this.purchaseDelegate != null) {
			this.purchaseDelegate.onPurchaseResponse(response);
			this.purchaseDelegate = null;
		}
	}

	public interface IOnProductDataResponse {
		void onProductDataResponse(ProductDataResponse response);
	}


	public interface IOnPurchaseUpdatesResponse {
		void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
	}

	public interface IOnPurchaseResponse {
		void onPurchaseResponse(PurchaseResponse response);
	}

	private Activity activity;
	/**
	 * Set on initialization and replaced by each purchase-updates page; both JSON builders read
	 * it.
	 */
	private UserData userData;
	/**
	 * SKUs the store reported as unavailable, minus any later returned with product data.
	 */
	private Set<String> unavailableProductIds;
	private Map<String, Product> products;
	/**
	 * Receipts keyed by SKU; canceled receipts are removed rather than stored.
	 */
	private Map<String, Receipt> receipts;

	protected Collection<Product> getProducts() {
		return this.products.values();
	}

	/**
	 * Products are only added or replaced, never removed. A SKU that was unavailable earlier and
	 * now comes back with data is first taken out of the set, then the newly unavailable SKUs are
	 * added.
	 */
	protected void registerProductData(ProductDataResponse response) {
		this.products.putAll(response.getProductData());
		this.unavailableProductIds.removeAll(response.getProductData().keySet());
		this.unavailableProductIds.addAll(response.getUnavailableSkus());
	}

	/**
	 * Receipts are applied in order, so a canceled receipt followed by an active one for the same
	 * SKU leaves that SKU owned.
	 */
	protected void registerPurchases(PurchaseUpdatesResponse response) {
		this.userData = response.getUserData();
		for(Receipt receipt : response.getReceipts()) {
			if(receipt.isCanceled()) {
				this.receipts.remove(receipt.getSku());
			}
			else {
				this.receipts.put(receipt.getSku(), receipt);
			}
		}
	}

	/**
	 * The receipt id fills both transactionIdentifier and receiptId; userData must already be set.
	 */
	protected JSONObject receiptToJSON(Receipt receipt) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("productIdentifier", receipt.getSku());
		result.put("transactionIdentifier", receipt.getReceiptId());
		result.put("platform", PLATFORM);
		result.put("receiptId", receipt.getReceiptId());
		result.put("userId", this.userData.getUserId());
		return result;
	}

	/**
	 * localizedPrice keeps the store's text, price is the number parsed from it, and currency
	 * comes from the user's marketplace rather than the product.
	 */
	protected JSONObject productToJSON(Product product, String state) throws JSONException {
		JSONObject result = new JSONObject();
		result.put("productIdentifier", product.getSku());
		result.put("title", product.getTitle());
		result.put("description", product.getDescription());
		result.put("localizedPrice", product.getPrice());
		result.put("price", getPriceAmount(product.getPrice()));
		result.put("currency", getCurrencyCode(this.userData.getMarketplace()));
		result.put("status", state);
		return result;
	}

	/**
	 * Treats the marketplace as a country code: "DE" builds Locale("", "DE"), which gives EUR.
	 * Currency.getInstance throws IllegalArgumentException for unsupported regions, which falls
	 * back to USD.
	 */
	protected String getCurrencyCode(String marketplace) {
		if(marketplace == null || marketplace.isEmpty()) {
			return DEFAULT_CURRENCY_CODE;
		} else {
			try {
				final Locale locale = new Locale("", marketplace);
				return Currency.getInstance(locale).getCurrencyCode();
			} catch (IllegalArgumentException e) {
				Log.d("Purchase", "Getting currency symbol", e);
				return DEFAULT_CURRENCY_CODE;
			}
		}
	}

	/**
	 * Takes the first run of digits with an optional dot fraction: "$1.99" gives 1.99, while "1,99
	 * €" gives 1.0 because a comma is not matched. Text with no digits gives 0.0.
	 */
	public static double getPriceAmount(String localizedPrice) {
		if(localizedPrice == null || localizedPrice.isEmpty()) {
			return DEFAULT_PRICE_AMOUNT;
		} else {
			final Pattern priceAmountPattern = Pattern.compile("\\d+(\\.\\d+)?");
			final Matcher priceAmountMatcher = priceAmountPattern.matcher(localizedPrice);
			if(priceAmountMatcher.find()) {
				return Double.parseDouble(priceAmountMatcher.group(0));
			} else {
				Log.w("Purchase", "Getting price amount: " + localizedPrice);
				return DEFAULT_PRICE_AMOUNT;
			}
		}
	}

}
