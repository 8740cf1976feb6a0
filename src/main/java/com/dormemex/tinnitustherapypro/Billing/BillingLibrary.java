/*
 * Chooses the billing store and gives both store SDKs one product shape: Purchaseable copies SKU,
 * title, description and price from an Amazon Product or a Google SkuDetails, and isGooglePlay
 * reads the installer package to choose between them.
 */
package com.dormemex.tinnitustherapypro.Billing;

import android.app.Activity;

import com.amazon.device.iap.model.Product;
import com.android.billingclient.api.SkuDetails;
import com.dormemex.trace.T;

public class BillingLibrary {

    public static class Purchaseable{
        public String sku = "";
        public String title = "";
        public String desc = "" ;
        public String price = "";

        Purchaseable(Product p){
            sku = p.getSku();
            title = p.getTitle();
            desc = p.getDescription();
            price = p.getPrice();
        }
        Purchaseable(SkuDetails p){
            sku = p.getSku();
            title = p.getTitle();
            desc = p.getDescription();
            price = p.getPrice();
        }
    }


    static boolean isGooglePlay(Activity context){
        try{
            String store = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A null installer name makes startsWith throw, and the catch then falls back to
            // Google Play.
            boolean isAmazon = store.startsWith("com.amazon");
            return !isAmazon;
        } catch(NullPointerException e){
            T.e("Error getting package: "+e.toString());
            return true;
        }
    }
}
