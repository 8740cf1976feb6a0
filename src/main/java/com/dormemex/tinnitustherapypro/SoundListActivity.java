package com.dormemex.tinnitustherapypro;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormemex.soap.SoapPrefs;
import com.dormemex.trace.T;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;
import com.dormemex.tinnitustherapypro.sound.Sounds;

import java.util.ArrayList;

/**
 * An activity representing a list of Sounds. Touching an item returns it
 * to the caller; touching its detail button leads to a
 * {@link com.dormemex.tinnitustherapypro.SoundDetailActivity} representing
 * item details.
 * <p>
 * This activity also implements the required
 * {@link SoundListFragment.Callbacks} interface to listen for item selections.
 */
public class SoundListActivity extends TraceFragementActivity implements SoundListFragment.Callbacks {
    /**
     * Request code shared by both the market screen and the detail screen; onActivityResult treats
     * a RESULT_OK from either as a chosen sound carrying an "item_id" extra.
     */
    private static final int REQ_DETAIL_SOUND = 0;
    /**
     * Whether or not the activity is in two-pane mode.
     */
    private boolean mTwoPane;
    SoapPrefs prefs;
    SoundListAdapter sound_list_adapter;
    ListView list;
    Sounds.Sound current_sound = null;

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        T.v();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_list);

        T.v("Skipping Single/Two-Pane check.");

        T.d("Initialize Sounds");
        Sounds.getInstance().init(getApplicationContext());
        prefs = SoapPrefs.getInstance();                        // Retrieve the singleton instance
        prefs.init(this);                                        // Initialize it w/ the current activity
        prefs.restore();                                        // Restore the data from SharedPreferences
        // The quit flag is cleared and saved right after restore, so a stale value from a previous
        // session does not carry into this one.
        prefs.quit = false;
        prefs.save();
        // if this is the first time the app is run, let's make
        // sure the initial sound choice is put into the prefs
        if(prefs.sound == null) {                                // If there is no current sound,
            T.i("prefs.sound is null. Initializing it from ITEMS[0].");
            T.i("This should happen only the first time the application is run.");
            current_sound = Sounds.ITEMS.get(0);                // ...select the first item in the ArrayList
            prefs.sound = current_sound.id;                        // ...save it to the SOAP prefs, and...
            prefs.save();                                    // ...save it to SharedPrefs as well.
        } else {                                                // Otherwise...
            // Assumes the stored id is still a key in Sounds.ITEM_MAP; an unknown id yields null
            // here and the log line below then throws.
            current_sound = Sounds.ITEM_MAP.get(prefs.sound);    // ...just get the Sounds.Sound class from Sounds.ITEM_MAP.
            T.v(String.format("current_sound = %s", current_sound.name));
        }

        list = findViewById(R.id.sound_library_list_view);
        // The adapter is built before the null check on the list, so sound_list_adapter is always
        // set and onActivityResult can refresh it even when the list view is missing.
        sound_list_adapter = new SoundListAdapter(this, getSoundList());
        if(list==null) {
            T.e("list is null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        } else {
            list.setAdapter(sound_list_adapter);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            Resources res = this.getResources();
            boolean isLite = res.getBoolean(R.bool.lite);
            boolean btUnlockable = res.getBoolean(R.bool.btUnlockable);
            // Non-upgraded lite version: offer the market row
            if((!sp.getBoolean("Pro", false) || !btUnlockable) && isLite) {
                create_btn_market();
            }
        }

    }
    /**
     * Builds the sounds the user may pick. Pro-unlocked or non-lite builds get all of
     * Sounds.ITEMS; otherwise the list is the free bundle plus any bought bundles. A sound found
     * in more than one of these bundles appears once per bundle.
     */
    private ArrayList<Sounds.Sound> getSoundList()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = this.getResources();
        boolean isLite        = res.getBoolean(R.bool.lite);
        boolean btUnlockable= res.getBoolean(R.bool.btUnlockable);
        // Both resources must agree with the stored flag: "Pro" counts only when btUnlockable is
        // true.
        if((sp.getBoolean("Pro", false)&&btUnlockable) || !isLite) {
            return Sounds.ITEMS;
        } else {
            ArrayList<Sounds.Sound> list = new ArrayList<Sounds.Sound>();
            // check for the free sounds bundle - if present, add these files to the list
            if(Sounds.BUNDLES.get("free_sounds")!=null)
                list.addAll(Sounds.BUNDLES.get("free_sounds"));
            else
                T.e("No free sounds bundle found");
            // check for purchased bundles and update the list
            boolean free_bundle = sp.getBoolean("bought_free_bundle", false);
            // Unlike "free_sounds" above, this bundle and the purchased ones below are not
            // null-checked; a missing entry in Sounds.BUNDLES makes addAll throw.
            if(free_bundle)
                list.addAll(Sounds.BUNDLES.get("free_sounds_bundle"));
            // add the sounds of every purchased product ID that contains the word "bundle"
            for (String sku : BillingManager.getPurchases())
                if(sku.contains("bundle"))
                    list.addAll(Sounds.BUNDLES.get(sku));
            return list;
        }
    }
    /**
     * Appends a footer row styled like a sound row that opens the market. Footer rows sit outside
     * the adapter, so changeSounds leaves this row in place.
     */
    public void create_btn_market() {
        Resources res=this.getResources();
        View v = getLayoutInflater().inflate(R.layout.sound_row, null);
        // Added after setAdapter was called in onCreate, so the list view already has its adapter
        // when this footer goes in.
        list.addFooterView(v);

        ImageView icon        = v.findViewById(R.id.sound_icon);
        TextView  title       = v.findViewById(R.id.sound_title);
        TextView  desc        = v.findViewById(R.id.sound_desc);
        ImageButton detail_btn= v.findViewById(R.id.detail_disclosure_button);

        /*
         *
         *    Set up the row to look like a sound row
         *    but use the Market button resources
         *
         */
        icon.setImageDrawable(res.getDrawable(R.drawable.add_sounds_icon));
        String market_title = res.getString(R.string.title_market_button);
        title.setText(market_title);
        title.setTextColor(Color.BLACK);
        String market_desc  = res.getString(R.string.desc_market_button);
        desc. setText(market_desc);
        desc. setTextColor(Color.BLACK);

        // fill in the background as well
        v.setBackground(res.getDrawable(R.drawable.row_market_bg));

        // The whole row and its detail button both open the market, so either tap does the same
        // thing.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_market();
            }
        });

        detail_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_market();
            }
        });
    }
    public void btn_market() {
        T.v();
        Intent i = new Intent(this, MarketActivity.class);
        // Shares the detail request code, so a RESULT_OK from the market is also read as a sound
        // choice.
        startActivityForResult(i, REQ_DETAIL_SOUND);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(String id, boolean detailButton) {
        T.v(String.format("Item Selected: %s", id));
        prefs.is_playing = true;
        prefs.sound = id;

        if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id", id);
            SoundDetailFragment fragment = new SoundDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.sound_detail_container, fragment)
                    .commit();

        } else {
            // In single-pane mode, either start the detail activity
            // for the selected item ID or return it directly.
            if(detailButton) {
                Intent detailIntent = new Intent(this, SoundDetailActivity.class);
                detailIntent.putExtra("item_id", id);
                startActivityForResult(detailIntent, REQ_DETAIL_SOUND);
            } else {
                returnResult(id);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests can come back here either from MarketActivity
        // or from SoundDetailActivity; refresh the list in case of new purchases.
        sound_list_adapter.changeSounds(getSoundList());
        T.v("Updated with new purchases");
        if(requestCode==REQ_DETAIL_SOUND && resultCode==RESULT_OK) {
            // On RESULT_OK, data is expected to be non-null and to hold "item_id".
            String item_id = data.getStringExtra("item_id");
            returnResult(item_id);
        }
    }
    /**
     * Finishes this screen and hands the chosen id back to the caller. The id must be a key in
     * Sounds.ITEM_MAP, or the log line throws.
     */
    private void returnResult(String item_id) {
        current_sound = Sounds.ITEM_MAP.get(item_id);
        T.v(String.format("SoundListActivity: %s [%s]", current_sound.name, current_sound.file));
        Intent result = new Intent();
        result.putExtra("item_id", item_id);
        setResult(RESULT_OK, result);
        finish();
    }
}
