/*
 * Stand-in for the Amazon Appstore In-App Purchasing SDK, which is not served and needs the
 * Appstore: only the members the project calls. It answers as an unpaid store; see
 * PurchasingService.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
