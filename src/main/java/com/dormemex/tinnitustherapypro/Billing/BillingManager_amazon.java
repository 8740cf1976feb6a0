/*
 * Amazon Appstore side of the billing manager: it registers itself as the PurchasingService
 * listener and turns the service's asynchronous responses into the shared mProducts and mPurchases
 * lists. init loads the last saved purchase list from preferences so ownership is known at once,
 * then asks for the full purchase history; onResume also refreshes user data, purchases and
 * product data. Purchase and purchase-update responses add SKUs, set the Equalizer preference for
 * equalizer SKUs, save the list back to preferences and run the one-shot onUpdate callback.
 */
package com.dormemex.tinnitustherapypro.Billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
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
import com.dormemex.soap.SoapPrefs;
import com.dormemex.tinnitustherapypro.R;
import com.dormemex.trace.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

class BillingManager_amazon extends BillingManager implements PurchasingListener {
    private final static String TAG = "AmazonBillingManager";

    /**
     * True while mPurchases holds the copy from preferences; the first successful purchase-updates
     * response discards that copy and rebuilds the list from the store.
     */
    private boolean localLoaded = false;

    private String currentUserId = null;
    private String currentMarketplace = null;
    /**
     * Static and one-shot: it runs and is cleared after the next completed purchase update or
     * fulfilled purchase.
     */
    private static Runnable onUpdate = null;


    /**
     * Static methods hide rather than override, so BillingManager.isInitialized() still reaches
     * the base version; the same holds for getProducts, getProduct and getPurchases below.
     */
    public static boolean isInitialized(){
        return initialized;
    }

    public void init(Runnable runnable){
        onUpdate = runnable;
        init();
    }
    public void init(){
        T.v("Initializing Amazon Billing Manager");
        if(!initialized) {
            // The skus resource is split on '|', so "a|b" gives the list [a, b].
            SKUS = Arrays.asList(mActivity.getResources().getString(R.string.skus).split("\\|"));
            T.d("onCreate: registering PurchasingListener", TAG);
            PurchasingService.registerListener(mActivity.getApplicationContext(), this);

            if (!localLoaded) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                mPurchases = SoapPrefs.deserializeList(prefs.getString("purchases", ""));
                T.v("loaded purchases from prefs temporarily");
                localLoaded = true;
            }

            // true asks for the purchase history from the start, not only the changes since the
            // last call.
            PurchasingService.getPurchaseUpdates(true);

            T.d("IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE, TAG);
            initialized = true;
        }
    }
    public void startPurchaseFlow(int i){
        startPurchaseFlow(mProducts.get(i));
    }

    public void startPurchaseFlow(BillingLibrary.Purchaseable p){
        startPurchaseFlow(p.sku);
    }
    public void startPurchaseFlow(String s, Runnable onUpdate){
        startPurchaseFlow(s);
        // Replaces the static onUpdate, so a callback passed earlier to init is dropped if it has
        // not run yet.
        this.onUpdate = onUpdate;
    }
    public void startPurchaseFlow(String s){
        T.i("dev","Starting purchaseflow...");
        PurchasingService.purchase(s);
        T.d("Purchase: sku (" + s + ")", TAG);

    }

    public void onResume(){
        PurchasingService.getUserData();
        PurchasingService.getPurchaseUpdates(true);
        // Product data needs SKUS, which init sets, so onResume must follow init.
        PurchasingService.getProductData(new HashSet<>(SKUS));
    }

    public static ArrayList<BillingLibrary.Purchaseable> getProducts() {
        // Returns a copy, so changes to the result don't reach the shared list.
        return new ArrayList<>(mProducts);
    }

    public static BillingLibrary.Purchaseable getProduct(int i){
        return mProducts.get(i);
    }

    public static ArrayList<String> getPurchases(){
        return new ArrayList<>(mPurchases);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        UserDataResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                currentUserId = response.getUserData().getUserId();
                currentMarketplace = response.getUserData().getMarketplace();
                break;
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // Get unavailable SKUs
                for (String sku : response.getUnavailableSkus()) {
                    Log.v(TAG, "Unavailable SKU:" + sku);
                }

                // Update product list
                final Map<String, Product> products = response.getProductData();
                // Rebuilt on each successful response, in the map's key order, which
                // getProduct(int) and startPurchaseFlow(int) index into.
                mProducts = new ArrayList<>();
                for (String key : products.keySet()) {
                    Product product = products.get(key);
                    mProducts.add(new BillingLibrary.Purchaseable(product));

                    Log.v(TAG, String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                            product.getTitle(),
                            product.getProductType(),
                            product.getSku(),
                            product.getPrice(),
                            product.getDescription()));
                }

                break;
            case FAILED:
                Log.v(TAG, "ProductDataRequestStatus: FAILED");
                break;
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                // SUCCESSFUL falls through into default, which only breaks; other statuses leave
                // state untouched.
                this.handlePurchase(response.getReceipt(), response.getUserData());
                this.saveLocally();
            default:
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        final PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        T.v("Purchase Updates Request Status: " + status);
        switch (status) {
            case SUCCESSFUL:
                // Dropping the preference copy on the first success makes the list hold only the
                // receipts the store returns.
                if(localLoaded){
                    mPurchases = new ArrayList<>();
                    localLoaded = false;
                    T.v("resetting purchases");
                }
                for (Receipt product : response.getReceipts()) {
                    // Skips SKUs already listed, so repeated or paged responses add each SKU once.
                    if(!mPurchases.contains(product.getSku())) {
                        mPurchases.add(product.getSku());
                        if (product.getSku().contains("equalizer")) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                            editor.putBoolean("Equalizer", true);
                            editor.apply();
                        }
                        T.v("retrieved purchases: " + product.getSku());
                    }
                }
                // Further pages are fetched with false to continue from this one; the list is
                // saved and onUpdate runs only after the last page.
                if (response.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                }else{
                    saveLocally();
                    if(onUpdate != null){
                        onUpdate.run();
                        onUpdate = null;
                    }
                }
                break;
            case FAILED:
                T.v("Failed to retrieve purchases");
                break;
        }
    }
    private void handlePurchase(Receipt receipt, UserData userData){
        try {
            // Only purchases that were not cancelled are fulfilled.
            if (!receipt.isCanceled()) {
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

                mPurchases.add(receipt.getSku());
                if(receipt.getSku().contains("equalizer")) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                    editor.putBoolean("Equalizer", true);
                    editor.apply();
                }
                // getProduct(String) returns null when product data lacks this SKU; any exception
                // from here lands in the catch below after fulfillment and the list update have
                // already happened, and onUpdate then does not run.
                purchaseText(getProduct(receipt.getSku()).title+" added to sounds list");
                if(onUpdate != null){
                    onUpdate.run();
                    onUpdate = null;
                }
            }

        }
        catch(Throwable e) {
            T.e("Purchase cannot be completed, please retry");
        }
    }
    private void saveLocally() {
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
        // Copies the list before serializing it, then writes the same "purchases" key that init
        // reads back.
        String s = SoapPrefs.serializeList(new ArrayList<>(mPurchases));
        prefs.putString("purchases", s);
        prefs.apply();
        T.v("Saved: " + s + " locally");
    }

    @Override
    protected void destroy() {
    }
}
