/*
 * Keeps the billing state that both stores share in static fields and passes store work to one
 * subclass instance, built on first use. Callers run init with an Activity first, which stores it
 * and then creates the instance, so the store is chosen from that Activity's installer. Product
 * and purchase lookups read mProducts and mPurchases, which the subclass fills as store callbacks
 * arrive. reset tears the instance down so the next init chooses again.
 */
package com.dormemex.tinnitustherapypro.Billing;

import android.app.Activity;
import android.widget.Toast;

import com.dormemex.trace.T;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingManager {

    protected static BillingManager instance;
    protected static Activity mActivity;

    protected static boolean initialized = false;

    protected static List<String> mPurchases = new ArrayList<>();
    protected static List<BillingLibrary.Purchaseable> mProducts = new ArrayList<>();
    protected static List<String> SKUS;

    BillingManager(){}

    protected abstract void init(Runnable onPurchase);
    protected abstract void init();
    public static void init(Activity activity, Runnable onPurchase){
        T.v("Initializing Billing Manager");
        // mActivity must be set before getInstance, because the store choice reads it; with a null
        // Activity, the catch in isGooglePlay picks Google Play.
        mActivity = activity;
        getInstance().init(onPurchase);
    }

    public static void init(Activity activity){
        T.v("Initializing Billing Manager");
        mActivity = activity;
        getInstance().init();
    }

    public static BillingManager getInstance(){
        T.v();
        // Built once; later calls return the same store even if mActivity changes, until reset
        // clears it.
        if(instance == null){
            if(BillingLibrary.isGooglePlay(mActivity)){
                instance = new BillingManager_googleplay();
            } else{
                instance = new BillingManager_amazon();
            }
        }
        return instance;
    }

    public static boolean isInitialized(){
        return initialized;
    }

    public static List<String> getPurchases(){
        return mPurchases;
    }
    public static List<BillingLibrary.Purchaseable> getProducts(){
        return mProducts;
    }
    public static BillingLibrary.Purchaseable getProduct(int i){
        return mProducts.get(i);
    }

    /**
     * Returns the first product in mProducts order whose SKU contains s, or null; mProducts stays
     * empty until product details arrive.
     */
    public static BillingLibrary.Purchaseable getProductContaining(String s){
        for(BillingLibrary.Purchaseable p : mProducts){
            if(p.sku.contains(s)){
                return p;
            }
        }
        return null;
    }

    public static BillingLibrary.Purchaseable getProduct(String s){
        for(BillingLibrary.Purchaseable p : mProducts){
            if(p.sku.equals(s)){
                return p;
            }
        }
        return null;
    }

    public static boolean purchasesContainSku(String sku){
        for(String s : mPurchases){
            if(s.equals(sku)){
                return true;
            }
        }
        return false;
    }

    public static boolean purchasesContainSkuContaining(String s){
        for(String sku : mPurchases){
            if(sku.contains(s)){
                return true;
            }
        }
        return false;
    }

    public static void purchaseText(String s){
        // Needs a live mActivity, so this throws after reset until init runs again.
        Toast.makeText(mActivity.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
    }

    public abstract void startPurchaseFlow(int index);
    public abstract void startPurchaseFlow(String sku, Runnable onPurchase);
    public abstract void startPurchaseFlow(String sku);
    public abstract void startPurchaseFlow(BillingLibrary.Purchaseable p);

    public static void reset(){
        if(instance != null){
            instance.destroy();
        }
        instance = null;
        mActivity = null;
        initialized = false;
        // Fresh lists are assigned, so lists handed out earlier by getPurchases or getProducts
        // keep their old contents.
        mPurchases = new ArrayList<>();
        mProducts = new ArrayList<>();
    }
    protected abstract void destroy();
    public abstract void onResume();
}
