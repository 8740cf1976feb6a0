/*
 * Lists purchasable products, taking the row count and order from BillingManager's product list.
 * getView chooses a row builder by sku: a sku containing "_lite_bundle_" gets a sound bundle row
 * whose icon comes from the first sound mapped to that sku in Sounds.BUNDLES, and a sku containing
 * "equalizer" gets the equalizer row. Purchased products are shown greyed and disabled. Clicks are
 * sent back to MarketActivity.onItemSelected, so the activity passed in must be a MarketActivity.
 */
package com.dormemex.tinnitustherapypro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormemex.tinnitustherapypro.Billing.BillingLibrary;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;
import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class MarketListAdapter extends BaseAdapter {
    Activity mActivity;
    LayoutInflater layoutInflater;
    SharedPreferences preferences;
    Map<String, ArrayList<Sounds.Sound>> sounds;

    public MarketListAdapter() {
    }

    /**
     * The activity must be a MarketActivity because the click handlers cast it to call
     * onItemSelected.
     */
    public MarketListAdapter(Activity activity, Map<String, ArrayList<Sounds.Sound>> sounds) {
        this.mActivity = activity;
        this.sounds = sounds;
        layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    public int getCount() {
        return BillingManager.getProducts().size();
    }

    public String getItem(int position) {
        // MarketActivity uses the returned sku as the intent action for the detail screen.
        return BillingManager.getProduct(position).sku;
    }

    public long getItemId(int position) {
        return position;
    }

    public void changeSounds(Map<String, ArrayList<Sounds.Sound>> newSounds) {
        sounds = newSounds;
        this.notifyDataSetChanged();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        T.v();
        BillingLibrary.Purchaseable pur = BillingManager.getProduct(position);
        String sku = pur.sku;
        // The tests run in this order, so a sku containing both markers gets the bundle row.
        if (sku.contains("_lite_bundle_")) {
            return getSoundBundleView(position, convertView, parent);
        } else if (sku.contains("equalizer")) {
            return getEqualizerView(position, convertView, parent);
        }

        return convertView;
    }

    /**
     * The following method is run to get the views to be displayed in for the Market View List
     * <p/>
     * Returns the view for a Sound Bundle
     *
     * @param position
     * @param convertView
     * @param parent
     * @return view to display within the Market View List
     */
    private View getSoundBundleView(int position, View convertView, ViewGroup parent) {
        BillingLibrary.Purchaseable pur = BillingManager.getProduct(position);
        boolean isPurchased = BillingManager.purchasesContainSku(pur.sku);
        // Passing parent with false takes layout params from the list without attaching the row
        // twice.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.sound_row, parent, false);
        }
        // A new Row and new listeners are made on every bind, so a recycled view never keeps a
        // stale id.
        final Row row = new Row();
        row.icon = convertView.findViewById(R.id.sound_icon);
        row.title = convertView.findViewById(R.id.sound_title);
        row.desc = convertView.findViewById(R.id.sound_desc);
        row.detail_btn = convertView.findViewById(R.id.detail_disclosure_button);
        // The button reads the row from its own tag, set below, rather than from the captured
        // local.
        row.detail_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Row row = (Row) v.getTag();
                T.v("Detail disclosure clicked! id = " + row.id);
                ((MarketActivity) mActivity).onItemSelected(row.id, true);
            }
        });
        convertView.setTag(row);
        row.detail_btn.setTag(row);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Row row = (Row) v.getTag();
                T.v("Row clicked! id = " + row.id);
                ((MarketActivity) mActivity).onItemSelected(row.id, true);
            }
        });
        // get(0) below needs this sku to map to a non-empty list in Sounds.BUNDLES.
        ArrayList<Sounds.Sound> bundle = Sounds.BUNDLES.get(pur.sku);
        // The position is stored as text; MarketActivity parses it back to find the product and
        // sku.
        row.id = "" + position;
        // Keeps the title text before the first "(", so "Ocean Pack (Relax)" shows as "Ocean Pack
        // ".
        row.title.setText(pur.title.split("\\(")[0]);
        row.title.setTextColor(Color.BLACK);
        row.desc.setText(pur.desc);
        row.desc.setTextColor(Color.BLACK);
        String file_name = new File(bundle.get(0).icon).getName();
        AssetManager asset_manager = mActivity.getAssets();
        Drawable btn_art;
        // If the asset is missing, a recycled row keeps the icon it showed before.
        try (InputStream in = asset_manager.open(file_name)) {
            btn_art = Drawable.createFromStream(in, null);
            row.icon.setImageDrawable(btn_art);
        } catch (IOException e) {
            e.printStackTrace();
        }
        row.icon.setTag(position);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0); // Remove color
        ColorMatrixColorFilter greyscale = new ColorMatrixColorFilter(cm);
        // Both branches set every visual property because views are recycled; setting only the
        // purchased case would carry grey and disabled state onto unpurchased rows.
        if (isPurchased) {
            row.icon.setColorFilter(greyscale);
            convertView.setEnabled(false);
            row.detail_btn.setEnabled(false);
            row.detail_btn.setVisibility(View.INVISIBLE);
            convertView.setBackgroundColor(mActivity.getResources().getColor(R.color.faded_grey_bg));
        } else {
            row.icon.setColorFilter(null);
            convertView.setEnabled(true);
            row.detail_btn.setEnabled(true);
            row.detail_btn.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }

    /**
     * Returns the view for an Equalizer in the market view list
     *
     * @param position
     * @param convertView
     * @param parent
     * @return view to display equalizer
     */
    private View getEqualizerView(int position, View convertView, ViewGroup parent) {
        // Reuses any recycled view and fills it with the equalizer product at this position.
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.sound_row, null);
        }
        TextView title = view.findViewById(R.id.sound_title);
        TextView desc = view.findViewById(R.id.sound_desc);
        ImageView eq_icon = view.findViewById(R.id.sound_icon);
        ImageButton detail_btn = view.findViewById(R.id.detail_disclosure_button);
        detail_btn.setVisibility(View.INVISIBLE);
        BillingLibrary.Purchaseable pur = BillingManager.getProduct(position);
        title.setText(pur.title.split("\\(")[0]);
        title.setTextColor(Color.BLACK);
        desc.setText(pur.desc);
        desc.setTextColor(Color.BLACK);
        eq_icon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.eq_button));
        // The click passes the literal id "equalizer" with false, so MarketActivity resolves it
        // through BillingManager.getProduct and starts the purchase flow.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MarketActivity) mActivity).onItemSelected("equalizer", false);
            }
        });
        // Any purchased sku containing "equalizer" counts as owning the equalizer.
        if (BillingManager.purchasesContainSkuContaining("equalizer")) {
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0); // Remove color
            eq_icon.setColorFilter(new ColorMatrixColorFilter(cm));
            view.setEnabled(false);
            view.setBackgroundColor(mActivity.getResources().getColor(R.color.faded_grey_bg));
        }

        return view;
    }

    /**
     * Holder shared by both click listeners through view tags; id is the adapter position as text.
     */
    class Row {
        String id;
        ImageView icon;
        TextView title;
        TextView desc;
        ImageButton detail_btn;
    }
}
