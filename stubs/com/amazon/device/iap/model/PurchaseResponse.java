// Stand-in for the Amazon store's answer to a purchase (see PurchasingService).
package com.amazon.device.iap.model;

public class PurchaseResponse {
    /**
     * Unlike the real enum, this lacks ALREADY_PURCHASED, INVALID_SKU and NOT_SUPPORTED.
     */
    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus status, Receipt receipt, UserData userData) {
        this.status = status;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
