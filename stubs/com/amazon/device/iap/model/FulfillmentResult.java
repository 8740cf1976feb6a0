// Stand-in for the Amazon in-app purchasing fulfillment answer (see PurchasingService).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED
}
