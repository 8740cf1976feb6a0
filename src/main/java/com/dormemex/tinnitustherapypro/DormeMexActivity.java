/*
 * Offers a screen of buttons that send the user to web pages. Each btn_ handler logs through T,
 * then hands an ACTION_VIEW intent for a fixed http address to whichever app the system picks,
 * usually a browser. Lifecycle logging and btn_sound_oasis are inherited from
 * TraceFragementActivity.
 */
package com.dormemex.tinnitustherapypro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.dormemex.trace.T;

public class DormeMexActivity extends TraceFragementActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_oasis);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sound_oasis, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void btn_sound_machines(View v) {
        T.v();
        Uri uri = Uri.parse("http://www.vendor.example/products/sleep-sound-therapy-systems/");
        Intent open_web_page = new Intent(Intent.ACTION_VIEW, uri);
        // startActivity throws ActivityNotFoundException if no installed app can handle the view
        // intent, and nothing here catches it.
        startActivity(open_web_page);

    }
    public void btn_sleep_masks(View v) {
        T.v();
        Uri uri = Uri.parse("http://www.vendor.example/products/glo-to-sleep_sleep-therapy-mask/");
        Intent open_web_page = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(open_web_page);
    }
    public void btn_downloads(View v) {
        T.v();
        Uri uri = Uri.parse("http://www.vendor.example/sounds/");
        Intent open_web_page = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(open_web_page);
    }
}
