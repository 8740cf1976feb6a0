/*
 * Lists the sounds of one bundle, whose name arrives as the intent action, with a buy button for
 * the product at the "skuPosition" extra, and lets the user preview each sound for up to ten
 * seconds with a private MediaPlayer. demoPlaying and soundPlaying record the row view and title
 * of the running preview. BundleDetailAdapter reads soundPlaying when it draws rows, to choose a
 * play or pause icon. Starting a preview pauses the main playback, saves is_playing as false and
 * re-posts the service notification so its button shows play. onResume leaves the screen once the
 * bundle's sku is among the purchases, and onPause releases the player and clears the preview
 * state.
 */
package com.dormemex.tinnitustherapypro;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormemex.soap.Soap;
import com.dormemex.soap.SoapPrefs;
import com.dormemex.soap.SoapService;
import com.dormemex.tinnitustherapypro.Billing.BillingLibrary;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;
import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;

import java.io.File;
import java.io.IOException;

public class BundleDetailActivity extends TraceFragementActivity implements SoundListFragment.Callbacks {

    ListView list;
    BundleDetailAdapter bundle_detail_adapter;
    Button buy_button;
    TextView button_text;

    /**
     * Created on the first preview, reset for each later one, then released and set back to null
     * in onPause.
     */
    MediaPlayer mediaPlayer;
    //State of play/pause when a sound is being demoed/previewed
    View demoPlaying = null;
    /**
     * Holds the title text of the previewing row, and the adapter compares it with each sound
     * name, so it must be null whenever nothing is previewing.
     */
    CharSequence soundPlaying = null;
    /**
     * Carries the ten-second stop runnable, and all its callbacks are dropped at each preview
     * click and in onPause.
     */
    Handler h = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_detail);

        // Initialize sounds list
        T.d("Initialize Sounds");
        Sounds.getInstance().init(this.getApplicationContext());

        // Get bundle information from intent
        final String bundleName = getIntent().getAction();
        // -1 when the extra is absent.
        final int skuPos = getIntent().getIntExtra("skuPosition", -1);


        list = findViewById(R.id.bundle_detail_list_view);
        buy_button = findViewById(R.id.buy_button);
        String itemText = "Add These Sounds: " + BillingManager.getProduct(skuPos).price;
        buy_button.setText(itemText);

        // The row data is the list stored in Sounds.BUNDLES under the bundle name taken from the
        // intent action.
        bundle_detail_adapter =
                new BundleDetailAdapter(this,
                        Sounds.BUNDLES.get(bundleName));


        if (list == null) {
            T.e("list is null!");
        } else {
            list.setAdapter(bundle_detail_adapter);
        }

        if (buy_button == null) {
            T.e("buyButton is null!");
        } else {
            buy_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    T.v("Buy Button clicked, sku = " + bundleName + " (position: " + skuPos + ")");
                    // Rejects negative positions, including the -1 default, and positions above
                    // the product count.
                    if (skuPos < 0 || skuPos > BillingManager.getProducts().size()) {
                        T.e("skuPos = " + skuPos + ", not in range");
                        return;
                    }

                    // When billing is not initialised the click does nothing; backAction closes
                    // this screen whenever startPurchaseFlow runs it.
                    if (BillingManager.isInitialized()) {
                        Runnable backAction = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };
                        BillingLibrary.Purchaseable purchaseable = BillingManager.getProduct(skuPos);
                        BillingManager.getInstance().startPurchaseFlow(purchaseable.sku, backAction);
                    }
                }
            });
        }
    }

    //Implementation required for SoundListFragment
    @Override
    public void onItemSelected(String id, boolean canPlay) {
        T.v(String.format("Item Selected: %s", id));
    }

    /**
     * Called with a row view whose tag is the BundleDetailAdapter.Row set in getView; the Row's id
     * selects the sound and its title becomes soundPlaying. Clicking the row that is already
     * previewing stops the preview instead of restarting it.
     */
    public void demoSound(final View view) {

        final BundleDetailAdapter.Row row = (BundleDetailAdapter.Row) view.getTag();
        final Sounds.Sound sound = Sounds.ITEM_MAP.get(row.id);
        final Resources res = getResources();

        //Clear play action
        h.removeCallbacksAndMessages(null);

        // An id missing from ITEM_MAP does nothing beyond cancelling the pending ten-second stop
        // above.
        if (sound != null) {
            // If this is our first media player
            if (mediaPlayer == null) {
                // reset returns a used player to the idle state, which setDataSource requires, and
                // also stops any preview still playing.
                mediaPlayer = new MediaPlayer();
            } else {
                // Reset the media player if we're already using it
                mediaPlayer.reset();
            }

            // If we were already playing a sound
            if (demoPlaying != null) {
                // Reset "Playing" circle
                ImageView play_button = demoPlaying.findViewById(R.id.detail_play_pause);
                // The previous row goes back to the play icon. If it is the clicked row, the reset
                // above has already stopped it, so returning here acts as a toggle.
                play_button.setImageDrawable(res.getDrawable(R.drawable.play));
                // If we were playing the sound we are being asked to click, then exit because we're done
                if (demoPlaying == view) {
                    demoPlaying = null;
                    this.soundPlaying = null;
                    return;
                }
            }

            // The demo asset has the sound file's base name with an .ogg extension
            String[] splitFile = new File(sound.file).getName().split("\\.(?=[^\\.]+$)"); // Split to remove extension
            // The split happens only at the last dot, so "sounds/rain.mp3" gives "rain" and then
            // "rain.ogg", while a name with no dot is kept whole.
            String demoFileName = splitFile[0] + ".ogg"; //Demo files always in OGG
            T.v("Starting Demo: " + demoFileName);

            // Open file descriptor for demo file
            AssetFileDescriptor afd;
            try {
                // A missing asset makes openFd throw an IOException, which ends the attempt in the
                // catch below.
                afd = getAssets().openFd(demoFileName);
                long start = afd.getStartOffset();
                long length = afd.getLength();
                // The offset and length are needed because the descriptor refers to the whole
                // package file, not only this asset.
                this.mediaPlayer.setDataSource(afd.getFileDescriptor(), start, length);
                afd.close();

                //Switch to demoing sound instead of playing ambient sound
                SoapPrefs.getInstance().is_playing = false;
                SoapPrefs.getInstance().save();
                Soap.getInstance().pause();
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(SoapService.NOTIFICATION_ID, MainActivity.getSoap().createFGNotification());

                // prepare runs synchronously, so start below can follow at once.
                mediaPlayer.prepare();
                demoPlaying = view;
                // Recording the title lets the adapter keep the pause icon on this row when the
                // list redraws.
                this.soundPlaying = row.title.getText();

                ImageView stop_button = demoPlaying.findViewById(R.id.detail_play_pause);
                stop_button.setImageDrawable(res.getDrawable(R.drawable.pause));
            } catch (IOException e) {
                // No playback, completion listener or ten-second stop is set up after a failure.
                T.e(e.getMessage());
                return;
            }
            // Play Sound
            mediaPlayer.start();

            // Covers previews shorter than ten seconds by resetting the clicked row's icon and
            // clearing the preview state when playback ends.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.stop();
                    mp.reset();

                    // Reset Play Button
                    ImageView stop_button = view.findViewById(R.id.detail_play_pause);
                    stop_button.setImageDrawable(res.getDrawable(R.drawable.play));
                    demoPlaying = null;
                    soundPlaying = null;
                }
            });

            // Stop Sound after 10 seconds;
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    mediaPlayer.stop();
                    mediaPlayer.reset();

                    // Reset Play Button
                    ImageView stop_button = view.findViewById(R.id.detail_play_pause);
                    stop_button.setImageDrawable(res.getDrawable(R.drawable.play));
                    demoPlaying = null;
                    soundPlaying = null;
                }
            };
            // 10000 ms is the ten-second cap on each preview.
            h.postDelayed(r, 10000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String sku = getIntent().getAction();
        // The intent action serves here as the sku, and finding it among the purchases means the
        // bundle is owned, so the screen closes.
        if (BillingManager.purchasesContainSku(sku)) {
            onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clean up demo player when leaving screen
        if (mediaPlayer != null) {
            // Setting the field to null after release makes the next demoSound create a fresh
            // player.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Clean up demo timers or callbacks
        h.removeCallbacksAndMessages(null);

        // Reset demo play button when leaving screen
        if (demoPlaying != null) {
            ImageView stop_button = demoPlaying.findViewById(R.id.detail_play_pause);
            stop_button.setImageDrawable(getResources().getDrawable(R.drawable.play));
        }
        // Clearing both fields lets the adapter draw play icons on every row when the screen comes
        // back.
        demoPlaying = null;
        this.soundPlaying = null;
    }

}
