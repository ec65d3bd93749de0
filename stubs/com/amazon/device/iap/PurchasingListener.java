/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served and needs the
 * Appstore: only the members the project calls. It answers as an unpaid store; see
 * PurchasingService.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

public interface PurchasingListener {
    void onUserDataResponse(UserDataResponse response);
    void onProductDataResponse(ProductDataResponse response);
    void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response);
    void onPurchaseResponse(PurchaseResponse response);
}
