// Stand-in for the Amazon in-app purchasing service, which no registry serves. It is a store with
// nothing paid: what it sells and the user's receipts stay empty unless a test's own call adds to
// PRODUCTS and RECEIPTS, and every purchase fails, buying nothing. Like the real service it
// answers each request later, on the main thread, through the registered listener.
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
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    /** The products the store sells, by SKU. */
    public static final Map<String, Product> PRODUCTS = new HashMap<>();
    /** The receipts of what the user owns. */
    public static final List<Receipt> RECEIPTS = new ArrayList<>();

    private static final UserData USER = new UserData("local", "local");
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static void getUserData() {
        final UserDataResponse response = new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, USER);
        answer(new Runnable() {
            public void run() {
                listener.onUserDataResponse(response);
            }
        });
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            if (PRODUCTS.containsKey(sku)) {
                found.put(sku, PRODUCTS.get(sku));
            } else {
                unavailable.add(sku);
            }
        }
        final ProductDataResponse response =
                new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found, unavailable);
        answer(new Runnable() {
            public void run() {
                listener.onProductDataResponse(response);
            }
        });
    }

    /**
     * reset is ignored and hasMore is always false, so every receipt in RECEIPTS comes in one
     * answer, unlike the real paged service.
     */
    public static void getPurchaseUpdates(boolean reset) {
        final PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, new ArrayList<>(RECEIPTS), false);
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(response);
            }
        });
    }

    public static void purchase(String sku) {
        final PurchaseResponse response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, USER);
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
    }

    /**
     * Does nothing here; the real service records that the receipt was fulfilled.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
