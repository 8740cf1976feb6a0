// Stand-in for the Amazon store's answer about the products it sells (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public class ProductDataResponse {
    /**
     * Unlike the real enum, this one lacks NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Map<String, Product> products;
    private final Set<String> unavailableSkus;

    public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailableSkus) {
        this.status = status;
        this.products = products;
        this.unavailableSkus = unavailableSkus;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Map<String, Product> getProductData() {
        return products;
    }

    public Set<String> getUnavailableSkus() {
        return unavailableSkus;
    }
}
