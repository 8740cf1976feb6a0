/*
 * Google Play side of the billing manager, built on a BillingClient that reports purchases back to
 * this object. init connects the client and, once connected, fetches SKU details into mProducts
 * and skuProducts and reloads owned purchases; purchase flows reconnect first if the client is not
 * ready. Owned SKUs come only from queryPurchases, which replaces mPurchases and sets the
 * Equalizer preference after a successful connect, on each successful purchase update and on
 * onResume.
 */
package com.dormemex.tinnitustherapypro.Billing;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.dormemex.tinnitustherapypro.R;
import com.dormemex.trace.T;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BillingManager_googleplay extends BillingManager implements PurchasesUpdatedListener {

  private static final String TAG = "BillingManager";


  private BillingClient mBillingClient;
  private boolean mIsServiceConnected;
  /**
   * Kept in the same order as mProducts, since both are built from one response, so an index means
   * the same product in either.
   */
  private static List<SkuDetails> skuProducts = new ArrayList<>();
  /**
   * Set by startPurchaseFlow(String, Runnable) and never cleared, so it runs after every later
   * successful purchase update.
   */
  private static Runnable onPurchase = null;

  public BillingManager_googleplay() {
  }

  @Override
  protected void init(Runnable onPurchase){
    init();
  }

  protected void init(){
    if(!initialized) {
      mBillingClient = BillingClient.newBuilder(BillingManager.mActivity).setListener(this).build();
      mIsServiceConnected = false;

      // Start setup. This is asynchronous and the specified listener will be called
      // once setup completes.
      T.d("GooglePlay Billing Setup Initialized");

      SKUS = Arrays.asList(BillingManager.mActivity.getResources().getString(R.string.skus).split("\\|"));
      // The runnable runs only after a connection returns an OK code; if setup fails, neither
      // products nor purchases load, and initialized is set without waiting for this.
      startServiceConnectionIfNeeded(new Runnable() {
        @Override
        public void run() {
          BillingManager_googleplay.this.querySkuDetailsAsync(new SkuDetailsResponseListener() {
            @Override public void onSkuDetailsResponse(int responseCode,
                                                       List<SkuDetails> skuDetailsList) {
              T.v();
              if(responseCode == BillingClient.BillingResponse.OK){
                // Replaced only on an OK code; otherwise the earlier product list stays.
                BillingManager.mProducts = new ArrayList<>();
                for(SkuDetails p : skuDetailsList){
                  BillingManager.mProducts.add(new BillingLibrary.Purchaseable(p));
                }
                skuProducts = skuDetailsList;
              }
            }
          });
          BillingManager_googleplay.this.restorePurchases();
        }
      });
      initialized = true;
    }
  }

  private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess) {
    // A ready client runs the task at once; otherwise the task waits for the setup callback and is
    // dropped if setup does not return OK.
    if (mBillingClient.isReady()) {
      if (executeOnSuccess != null) {
        executeOnSuccess.run();
      }
      return;
    }

    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int billingResponseCode) {
        T.i(TAG, "onBillingSetupFinished() response: " + billingResponseCode);
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
          mIsServiceConnected = true;
          if (executeOnSuccess != null) {
            executeOnSuccess.run();
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        T.w(TAG, "onBillingServiceDisconnected()");
        mIsServiceConnected = false;
      }
    });
  }

  /**
   * Handle a callback that purchases were updated from the Billing library
   *
   * @param responseCode result of the updating purchases
   */
  @Override
  public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
    T.i(TAG, "onPurchasesUpdated() response: " + responseCode);
    if (responseCode == BillingClient.BillingResponse.OK) {
      // handle the purchase
      restorePurchases();
      for(Purchase purchase : purchases){
        T.i("Purchased : " + purchase.getSku());

        // The title is cut at its first '(', so "Rain (App)" shows the toast "Rain added to sounds
        // list".
        purchaseText(getProduct(purchase.getSku()).title.split("\\(")[0]+ "added to sounds list");

      }
      if(onPurchase != null){
        onPurchase.run();
      }
    }
  }

  /**
   * Query the skuDetail information asynchronously
   */
  private void querySkuDetailsAsync(final SkuDetailsResponseListener listener) {
    SkuDetailsParams msd = SkuDetailsParams.newBuilder().setSkusList(SKUS).setType(BillingClient.SkuType.INAPP).build();

    mBillingClient.querySkuDetailsAsync(msd, new SkuDetailsResponseListener() {
      @Override
      public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
        // Log the returned details and pass them on to the listener

        if(skuDetailsList == null){
          return;
        }

        T.i("skuDetailResposeCode: "+responseCode+", List size: "+skuDetailsList.size());
        for(int i=0; i<skuDetailsList.size();i++){
          T.v(skuDetailsList.get(i).getSku()+"\n\t"+skuDetailsList.get(i).getTitle()+"\n\t"+skuDetailsList.get(i).getDescription()+"\n\t"+skuDetailsList.get(i).getPrice());
        }
        listener.onSkuDetailsResponse(responseCode, skuDetailsList);
      }
    });
  }

  public List<String> getSkus(){
    return SKUS;
  }

  public void startPurchaseFlow(int i){
    // Indexes skuProducts, which is empty until SKU details arrive, so an index is only valid
    // after that.
    startPurchaseFlow(skuProducts.get(i));
  }
  public void startPurchaseFlow(BillingLibrary.Purchaseable p){
    startPurchaseFlow(p.sku);
  }
  public void startPurchaseFlow(String s, Runnable onPurchase){
    this.onPurchase = onPurchase;
    startPurchaseFlow(s);
  }
  public void startPurchaseFlow(String s){
    // A SKU not in skuProducts launches nothing.
    for(SkuDetails ss : skuProducts){
      if(ss.getSku().equals(s)) {
        startPurchaseFlow(ss);
      }
    }
  }

  private void startPurchaseFlow(final SkuDetails sku_details){
    T.i("dev","Starting purchaseflow...");
    // Connects first if needed, so a purchase can start after a disconnect; the flow's result
    // comes back through onPurchasesUpdated.
    this.startServiceConnectionIfNeeded(new Runnable() {
      public void run() {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(sku_details)
            .build();
        mBillingClient.launchBillingFlow(BillingManager.mActivity, flowParams);
        T.i("dev","Just called launchBillingFlow..."+sku_details.getSku());
      }
    });
  }

  private void restorePurchases(){
    T.v("Restoring purchases...");
    // queryPurchases returns synchronously, so mPurchases is current when this method returns.
    Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
    if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
      mPurchases = new ArrayList<>();
      for(Purchase purchase : result.getPurchasesList()){
        mPurchases.add(purchase.getSku());
      }

      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
      for(Purchase p : result.getPurchasesList()){
        if(p.getSku().contains("equalizer")){
          // This method only sets the flag and never clears it, so the flag stays true once any
          // equalizer SKU has been owned.
          editor.putBoolean("Equalizer", true);
        }
      }
      editor.apply();
    } else {
      T.e("Restoring purchases failed with response code: "+result.getResponseCode());
    }
  }

  public void onResume(){
    restorePurchases();
  }

  public void destroy() {
    T.d(TAG, "Destroying the billing manager.");

    // A client that is not ready is left in place rather than ended.
    if (mBillingClient != null && mBillingClient.isReady()) {
      mBillingClient.endConnection();
      mBillingClient = null;
    }
  }

}
