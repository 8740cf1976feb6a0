/*
 * Shows the store list of sound bundles and the equalizer through MarketListAdapter, with an extra
 * header row that offers the first sound of the free bundle. When launched with the action
 * "equalizer", it starts the purchase flow for the matching product at once. Bundle rows open
 * BundleDetailActivity, and other selections start a purchase flow. After a purchase callback, a
 * return from the detail activity or any resume, the adapter is refreshed so rows show their
 * current purchased state. Claiming the free header is recorded only as the bought_free_bundle
 * preference.
 */
package com.dormemex.tinnitustherapypro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormemex.tinnitustherapypro.Billing.BillingLibrary;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;
import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MarketActivity extends TraceFragementActivity implements SoundListFragment.Callbacks {
    MarketListAdapter market_list_adapter;
    ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);

        T.d("Initialize Sounds");
        // This must run before the adapter is built and before the header is made, since both read
        // Sounds.BUNDLES.
        Sounds.getInstance().init(getApplicationContext());

        list = findViewById(R.id.market_library_list_view);
        market_list_adapter = new MarketListAdapter(this, Sounds.BUNDLES);

        if (list == null) {
            T.e("list is null!");
        } else {
            list.setAdapter(market_list_adapter);
        }

        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals("equalizer")) {
                // This is handed to the purchase flow so the list can be redrawn once the purchase
                // completes.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                };
                BillingLibrary.Purchaseable eq_product = BillingManager.getProductContaining("equalizer");
                // If no equalizer product is known, the action is ignored without notice.
                if (eq_product != null) {
                    BillingManager.getInstance().startPurchaseFlow(eq_product.sku, r);
                }
            }
        }

        makeDemoPurchaseHeader();
    }

    /**
     * Builds the free-sound header from the same sound_row layout the adapter uses and hides its
     * detail button, since the header has no detail screen.
     */
    private void makeDemoPurchaseHeader() {
        //Shared preferences editor
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        LayoutInflater li = getLayoutInflater();
        final View header = li.inflate(R.layout.sound_row, null);
        ImageView icon = header.findViewById(R.id.sound_icon);
        TextView title = header.findViewById(R.id.sound_title);
        TextView desc = header.findViewById(R.id.sound_desc);
        ImageButton detail_btn = header.findViewById(R.id.detail_disclosure_button);
        Sounds.Sound sound = null;
        // The header appears only when the free bundle exists, and get(0) needs that bundle to
        // hold at least one sound.
        if (Sounds.BUNDLES.get("free_sounds_bundle") != null) {
            sound = Sounds.BUNDLES.get("free_sounds_bundle").get(0);
        }
        if (sound != null) {
            title.setText(sound.name + " (FREE)");
            title.setTextColor(Color.BLACK);
            desc.setText(sound.description);
            desc.setTextColor(Color.BLACK);
            detail_btn.setVisibility(View.INVISIBLE);

            // Only the last path segment is used, so "a/b/c.png" is opened as "c.png" at the root
            // of the assets.
            String file_name = new File(sound.icon).getName();
            AssetManager asset_manager = getAssets();
            Drawable btn_art = null;
            try (InputStream in = asset_manager.open(file_name)) {
                btn_art = Drawable.createFromStream(in, null);
                icon.setImageDrawable(btn_art);
            } catch (IOException e) {
                // If the icon fails to load, the layout's default image stays and the header is
                // still added.
                e.printStackTrace();
            }

            //If clicked, it will give the user 'Brown Noise'
            header.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apply updates the in-memory preferences at once, so disableHeader, which
                    // reads the flag back, already sees true.
                    editor.putBoolean("bought_free_bundle", true);
                    editor.apply();
                    disableHeader(header);
                    BillingManager.purchaseText("Brown Noise added to sounds list");
                }
            });
            // Called at build time so a header claimed in an earlier session starts greyed; if the
            // flag is false it changes nothing.
            disableHeader(header);
            list.addHeaderView(header);
        }
    }

    //When disableHeader is called it disables the free purchase header if you already have it
    private void disableHeader(View header) {

        Resources res = getResources();
        //Get saved preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        //Boolean of if the user already has the free bundle
        boolean bought_free = prefs.getBoolean("bought_free_bundle", false);
        //If the user already has the bundle
        if (bought_free) {
            T.v("header disabled");
            //Gets the icon
            ImageView icon = header.findViewById(R.id.sound_icon);
            //Makes the icon gray (as an indicator that it has been bought
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0); // Remove color
            icon.setColorFilter(new ColorMatrixColorFilter(cm));
            //Disables the header preventing the user from buying is again
            header.setEnabled(false);
            //Colors the 'free header' background gray (as an indicator that it has been bought
            header.setBackgroundColor(getResources().getColor(R.color.faded_grey_bg));
        }


    }

    @Override
    public void onItemSelected(String id, boolean isSoundBundle) {
        if (isSoundBundle) {
            T.v(String.format("Item Selected: %s", id));
            // Start the detail activity for the selected item
            Intent intent = new Intent(this, BundleDetailActivity.class);
            intent.setAction(market_list_adapter.getItem(Integer.parseInt(id)));
            int skuPosition = Integer.parseInt(id);
            intent.putExtra("skuPosition", skuPosition);
            // Request code 0 is not checked; onActivityResult refreshes for any code and result.
            startActivityForResult(intent, 0);
        } else {
            // While billing is not initialized, non-bundle selections are ignored.
            if (BillingManager.isInitialized()) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        updateList();
                    }
                };
                BillingLibrary.Purchaseable pur = BillingManager.getProduct(id);
                if (pur != null) {
                    BillingManager.getInstance().startPurchaseFlow(pur.sku, r);
                } else {
                    T.e(id + " could not be found in product list");
                }
            }
        }
    }

    /**
     * Rebinds every row so each one re-reads its purchased state.
     */
    private void updateList() {
        market_list_adapter.changeSounds(Sounds.BUNDLES);
        T.v("Updated market list");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume makes rows show the purchase state current when the screen
        // comes back.
        updateList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        updateList();
    }
}
