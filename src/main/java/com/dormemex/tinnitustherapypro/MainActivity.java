/*
 * Runs the main player screen of a sound-therapy app. It starts SoapService as a foreground
 * service and binds to it. When the binding arrives, it wires the timer and volume sliders and
 * then does one of two things: if the service already holds a sound, it refreshes the screen;
 * otherwise it reloads the saved sound, playing it if the saved state says it was playing.
 * Playback state, volume, timer and the chosen sound live in the SoapPrefs singleton, which the
 * lifecycle callbacks restore and save so the screen and service agree. Local broadcasts from the
 * service refresh the play/pause icon and the timer. The equalizer button is unlocked by a
 * non-lite build, by a "Pro" preference set when a Bluetooth device named with "BST" is seen, or
 * by an equalizer purchase.
 */
package com.dormemex.tinnitustherapypro;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormemex.soap.Message;
import com.dormemex.soap.SoapPrefs;
import com.dormemex.soap.SoapService;
import com.dormemex.trace.T;
import com.dormemex.tinnitustherapypro.Billing.BillingManager;
import com.dormemex.tinnitustherapypro.sound.Sounds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class MainActivity extends TraceFragementActivity {

    /**
     * Timer bounds in minutes used by timer_snap_to_grid: snapped values stay within 5..125, and
     * 125 is shown as "Continuous Play" instead of a minute count.
     */
    private static final float TIME_MIN = 5.0f;
    private static final float CONTINUOUS_PLAY = 125.0f;
    /**
     * Grid step for the timer: 12 minutes snaps down to 10, 13 snaps up to 15, and an exact tie
     * such as 12.5 goes up.
     */
    private static final float TIME_INTERVAL = 5.0f;

    /**
     * Reassigned by both soap_start and soap_bind; soap_stop passes whichever intent was stored
     * last.
     */
    Intent serviceIntent;

    /**
     * Lets soap_bind and soap_unbind be called from both onCreate/onDestroy and onStart/onStop
     * without binding twice or unbinding while unbound.
     */
    boolean mIsBound = false;

    /**
     * The sound whose name, cover and file load and update_gui read; set from prefs.sound in
     * onCreate and replaced in load_sound.
     */
    Sounds.Sound current_sound = null;

    SoapPrefs prefs = null;

    /**
     * Static so getSoap can hand the bound service to other classes; it is null until
     * onServiceConnected runs and is cleared again in onServiceDisconnected.
     */
    private static SoapService soap;
    private static final int REQ_SELECT_SOUND = 0;

    /**
     * Registered only when the btUnlockable resource is true. On an ACL connection from a device
     * whose name contains "BST", it unlocks the equalizer button, stores "Pro" as true and
     * refreshes the title; disconnect actions pass the filter but do nothing here.
     */
    private final BroadcastReceiver btConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            T.v("BLUETOOTH_WooO");
            final String receivedName = "BST";
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if(action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)){
                T.v(device.getName(),"NewBTDevice");
                if(device.getName().contains(receivedName)){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    // The toast shows only while "Pro" is still false, but set_eq and the
                    // preference write still run on every later matching connection.
                    if(!prefs.getBoolean("Pro",false))
                        Toast.makeText(getApplicationContext(), "Sound Oasis speaker detected\n\tPro features unlocked", Toast.LENGTH_SHORT).show();
                    set_eq(true);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("Pro",true).apply();
                    MainActivity.this.update_title();
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        T.d("Back button pressed");
        // With prefs null the method returns before super, so the back press does not finish the
        // activity.
        if(prefs == null) {
            T.e("prefs is null!");
            return;
        }
        // Marking quit before finishing lets soap_disconnect in onDestroy leave the service
        // running when it is still playing.
        prefs.quit = true;
        prefs.save();
        super.onBackPressed();
    }

    /**
     * Starting before binding makes the service a started service, so it outlives the binding; a
     * service created only through BIND_AUTO_CREATE would end when the last client unbinds.
     */
    private void soap_connect() {
        soap_start();
        soap_bind();
    }

    private void soap_disconnect() {
        soap_unbind();
        if(prefs == null) {
            T.e("prefs is null!");
            return;
        }
        T.d(String.format("-----> prefs.is_playing = %b", prefs.is_playing));
        T.d(String.format("-----> prefs.quit       = %b", prefs.quit));
        T.d(String.format("-----> isfinishing()       = %b", this.isFinishing()));

        // Examples: back pressed while paused stops the service and saves is_loaded as false; back
        // pressed while playing leaves the music running; a configuration change is not finishing,
        // so only the unbind happens.
        if (this.isFinishing()) { // This is true if the user clicked on "Back" or the activity called finish().
            if (prefs.is_playing && prefs.quit) {
                // Do this if you want service to keep running after the activity exits.
                T.d("Exiting... Not stopping serivce.");
            } else {
                // Do this if you want service to stop when the activity exits.
                soap_stop();

                prefs.is_loaded = false;
                prefs.save();
            }
        }
    }

    private void soap_start() {
        try {
            serviceIntent = new Intent(this, SoapService.class);
            T.d("Starting service...");
            // ContextCompat uses startForegroundService on newer Android, where the service must
            // then promptly call startForeground, and plain startService on older versions.
            ContextCompat.startForegroundService(this, serviceIntent);
        } catch (Exception e) {
            logException(e);
        }
    }

    private void soap_stop() {
        try {
            T.d("Stopping service...");
            stopService(serviceIntent);
        } catch (Exception e) {
            logException(e);
        }
    }

    private void soap_bind() {
        if (mIsBound == false) {
            try {
                T.d("Bind to service...");
                serviceIntent = new Intent(this, SoapService.class);
                bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                // The flag is set as soon as bindService returns, before onServiceConnected
                // arrives, so the soap_bind call in onStart right after onCreate logs "Already
                // bound." instead of binding again.
                mIsBound = true;
            } catch(Exception e) {
                logException(e);
            }
        } else {
            T.d("Already bound.");
        }
    }

    private void soap_unbind() {
        if (mIsBound == true) {
            try {
                T.d("Unbinding from service...");
                // The service keeps running after this if it was started, because only the binding
                // is dropped.
                unbindService(mConnection);
                mIsBound = false;
            } catch (Exception e) {
                logException(e);
            }
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        // Runs on every new binding, including the rebind in onStart after the activity was
        // stopped.
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // This method will be called every time that the activity binds to the service. And that happens
            // if you background the activity, do something else then come back. Even then the service is still running.

            soap = ((SoapService.LocalBinder) binder).getService();
            if (soap == null) {
                T.e("soap is null");
                return;
            }
            T.v("Soap service successfully connected.");
            if (prefs == null) {
                T.e("prefs is null!");
                return;
            }

            // The sliders are wired only after soap is set, because their listeners call
            // soap.set_timer and soap.set_volume.
            setup_gui();

            // is_loaded tells a service that survived an earlier activity from a freshly created
            // one: the first only needs the screen and equalizer refreshed, while the second must
            // load the saved sound again with its saved playing state.
            if (soap.is_loaded()) {
                T.e("BOO Service was still running. Previous activity died without user quitting it, or user quit while playing.");
                update_gui();
                update_eq();
            } else {
                T.e("BOO Service was no longer running, so this activity started it and bound to it.");

                if (prefs.is_playing) {
                    T.i("BOO We were playing, so load_and_play");
                    load_and_play(prefs.sound);
                } else {
                    T.i("BOO We were paused, so load only");
                    load_sound(prefs.sound, false);
                }
            }
        }

        // The system calls this only when the service's process is lost, not after unbindService;
        // soap then stays null until the next onServiceConnected.
        public void onServiceDisconnected(ComponentName className) {
            soap = null;
            T.e("Soap service unexpectedly disconnected!!!");
        }
    };

    /**
     * The steps run in order, and soap_connect comes last because onServiceConnected reads prefs
     * and current_sound, which must already be set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        T.i("* * * * * * * * * * Application is starting * * * * * * * * * *");

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();
        boolean lite = res.getBoolean(R.bool.lite);

        // Billing starts only in the lite build while "Pro" is unset; its callback refreshes the
        // equalizer button, which checks purchases.
        if(!preferences.getBoolean("Pro",false) && lite) {
            T.v("App is lite, starting BillingManager");
            BillingManager.init(this, new Runnable() {
                @Override
                public void run() {
                    update_eq_btn();
                }
            });
        }

        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the existing fragment itself, so adding one
        // here again would stack a second copy.
        if (savedInstanceState == null) {
            T.d("savedInstaceState is null");
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        } else {
            T.d("savedInstaceState is NOT null");
        }

        if(res.getBoolean(R.bool.btUnlockable)) {
            final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

            // The profile proxy finds a "BST" speaker that was already connected before launch,
            // which no ACL broadcast would report; the proxy is closed after this single check.
            btAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    final String receivedName = "BST";
                    if(profile == BluetoothProfile.A2DP) {
                        List<BluetoothDevice> connectedDevices = ((BluetoothA2dp)proxy).getConnectedDevices();
                        if(connectedDevices.size() != 0) {
                            for(BluetoothDevice d : connectedDevices) {
                                if(d.getName().contains(receivedName)) {
                                    T.v("Connected to BST Speaker", "ConnectedA2DP");
                                    set_eq(true);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("Pro",true).apply();
                                }
                            }
                        }
                    }
                    btAdapter.closeProfileProxy(BluetoothProfile.A2DP, proxy);
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.A2DP);

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Paired with the unregisterReceiver in onDestroy under the same resource condition.
            registerReceiver(btConnectionReceiver, filter);
        }

        T.d("Initialize Sounds");
        // Must come before the ITEM_MAP and ITEMS lookups below.
        Sounds.getInstance().init(getApplicationContext());

        // Restore the saved sound preferences. If it's the first time ever that the app is run they will not exist.
        prefs = SoapPrefs.getInstance();
        prefs.init(this);
        prefs.restore();
        // Resetting quit means only a back press during this activity's life lets soap_disconnect
        // leave the service playing.
        prefs.quit = false;
        prefs.save();

        // A saved id that is no longer in ITEM_MAP is replaced by the first sound and saved, so
        // later lookups of prefs.sound succeed.
        if(Sounds.ITEM_MAP.get(prefs.sound) == null) {
            T.v("Error sound_id is invalid!!!!!!!");
            current_sound = Sounds.ITEMS.get(0);
            prefs.sound = current_sound.id;
            prefs.save();
        }

        if (prefs.sound == null) {
            T.i("prefs.sound is null. Initializing it from ITEMS[0].");
            T.i("This should happen only the first time the application is run.");
            current_sound = Sounds.ITEMS.get(0);
            prefs.sound = current_sound.id;
            prefs.save();
        } else {
            current_sound = Sounds.ITEM_MAP.get(prefs.sound);
        }

        // Everying is ready now to connect to the sound playing service.
        soap_connect();
    }

    @Override
    protected void onDestroy() {
        soap_disconnect(); //When back button is pressed it calls this function
        BillingManager.reset();
        Resources res = getResources();
        // Checked again so the receiver is unregistered only if it was registered; unregistering
        // an unknown receiver throws IllegalArgumentException.
        if(res.getBoolean(R.bool.btUnlockable))
            unregisterReceiver(btConnectionReceiver);
        super.onDestroy();
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Rebinds after onStop unbound; the resulting onServiceConnected refreshes the screen from
        // the service.
        soap_bind();
        prefs.restore();
    }

    @Override
    protected void onStop() {
        // Unbinding here lets the started service keep playing while the activity is hidden.
        soap_unbind();
        prefs.save();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BillingManager.isInitialized()) {
            BillingManager.getInstance().onResume();
        }
        T.v("restoring sound preferences");
        prefs.restore();
        // The receiver is live only between onResume and onPause, so service messages sent while
        // the activity is not resumed are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("serviceToActivity"));
    }

    @Override
    protected void onPause() {
        prefs.save();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        prefs.restore();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        prefs.save();
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {}

    public void btn_select(View view) {
        T.v();
        Intent intent = new Intent(this, SoundListActivity.class);
        startActivityForResult(intent, REQ_SELECT_SOUND);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        T.v();
        switch (requestCode) {
            case REQ_SELECT_SOUND:
                prefs.save();
                // Only RESULT_OK carries "item_id"; a cancelled pick keeps the current sound, and
                // a successful pick always starts playing.
                if (resultCode == Activity.RESULT_OK) {
                    String id = intent.getStringExtra("item_id");
                    load_and_play(id);
                }
                break;
        }
    }

    /**
     * isOwned picks the equalizer editor or the market screen; the market intent gets the action
     * "equalizer".
     */
    public void btn_eq(boolean isOwned) {
        T.v();
        Intent intent;
        if(isOwned)
            intent = new Intent(this, EqActivity.class);
        else {
            intent = new Intent(this, MarketActivity.class);
            intent.setAction("equalizer");
        }
        startActivity(intent);
    }

    public void btn_userguide(View view) {
        T.v();
        Intent intent = new Intent(this, UserGuideActivity.class);
        startActivity(intent);
    }

    private void load_and_play(String sound_id) {
        load_sound(sound_id, true);
    }

    private void load_sound(String sound_id, boolean is_playing) {
        T.v(">>> sound_id = " + sound_id);
        // Only current_sound changes here; prefs.sound is not written in this method.
        current_sound = Sounds.ITEM_MAP.get(sound_id);
        load(is_playing);
    }

    private void load(boolean is_playing) {
        File f = new File(current_sound.file);
        String filename = f.getName();
        T.v(">>> current_sound.file = " + current_sound.file);
        T.v(">>>               file = " + filename);
        // The path is already dropped by getName. Examples: "rain.mp3" gives "rain.ogg", "a.b.wav"
        // gives "a.b.ogg", and "rain" has no dot, stays whole and becomes "rain.ogg".
        String[] tokens = filename.split("\\.(?=[^\\.]+$)"); // Splits at the last dot into base name and extension
        filename = tokens[0] + ".ogg";
        T.v(">>> MODIFIED      file = " + filename);

        // Returning here leaves prefs and the screen untouched, so nothing is saved as loaded.
        if (soap == null) {
            T.e("soap is null");
            return;
        }
        soap.load(filename, is_playing);

        prefs.is_loaded = true;
        prefs.is_playing = is_playing;
        prefs.save();

        // play saves the playing state again, sends play to the service and refreshes the icon and
        // notification.
        if (is_playing) {
            this.play();
        }

        update_gui();
        update_eq();
    }

    private void update_gui() {
        // Each part of the screen is refreshed from prefs and current_sound; update_timer uses the
        // service's countdown kept in prefs.
        update_eq_btn();
        update_title();
        update_volume_slider();
        update_btn_play_pause();
        update_timer(prefs.timer_countdown);
        update_notification();

        if (current_sound == null) {
            T.e("current_sound is null!");
        }

        TextView textView = findViewById(R.id.np_sound_name);
        T.v(String.format(" %s [%s]", current_sound.name, current_sound.file));
        textView.setText(current_sound.name);

        // Only the file name of the cover path is used as the asset name, so "covers/rain.jpg"
        // opens asset "rain.jpg"; on IOException the old image stays.
        File f = new File(current_sound.cover);
        String cover_image = f.getName();
        AssetManager assetManager = this.getAssets();
        try (InputStream ims = assetManager.open(cover_image)) {
            Drawable d = Drawable.createFromStream(ims, null);
            ImageView iv = findViewById(R.id.cover);
            iv.setImageDrawable(d);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void update_btn_play_pause() {

        ImageButton ib = findViewById(R.id.button_play_pause);
        if (prefs.is_playing)
            ib.setImageResource(R.drawable.pause);
        else
            ib.setImageResource(R.drawable.play);
    }

    /**
     * Re-posts the service's foreground notification under SoapService.NOTIFICATION_ID; notifying
     * with an existing id replaces the shown notification, so it reflects the current state.
     */
    private void update_notification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = soap.createFGNotification();
        notificationManager.notify(SoapService.NOTIFICATION_ID, notification);
        T.v("Notification updated");
    }

    private void update_eq() {
        float gain;
        // The filter count comes from the length of the service's frequency-label array; each gain
        // is read from prefs by its index and pushed to the service.
        for (int i = 0  ; i < soap.eq_get_filter_freq_str().length ; i++) {
            gain = prefs.filter_restore(i);
            soap.eq_set_gain(i, gain);
        }
    }

    private void update_title() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = this.getResources();
        boolean lite  = res.getBoolean(R.bool.lite);

        // The Pro title shows only when the build is lite and "Pro" is set; the app_name_pro
        // string then has "Lite" replaced with "Pro".
        if(!preferences.getBoolean("Pro",false) || !lite)
            super.setTitle(getString(R.string.app_name));
        else
            super.setTitle(getString(R.string.app_name_pro).replace("Lite","Pro"));
    }

    // ///////////////////////// PLAY BUTTON ///////////////////////////////////////////
    public void btn_play(View view) {
        this.play();
    }

    // ///////////////////////// PAUSE BUTTON ///////////////////////////////////////////
    public void btn_pause(View view) {
        this.pause();
    }

    // ///////////////////////////////// STOP BUTTON ///////////////////////////////////////////
    public void btn_stop(View view) {
        // Sends stop straight to the service without changing prefs.is_playing or the play/pause
        // icon.
        soap.stop();
    }

    // ///////////////////////// STATUS BUTTON ///////////////////////////////////////////
    public void btn_status(View view) {
        soap.status();

        prefs.volume += 1.0;
        T.v(String.format("Volume = %s", prefs.volume));

        // The position is divided by 1000 for display in seconds, so 61500 shows as "61.5 s".
        float f = soap.position();
        f = f / 1000.0f;
        String feedback = "Position: " + f + " s";
        Toast.makeText(this, feedback, Toast.LENGTH_SHORT).show();
    }

    // ///////////////////////// PLAY PAUSE SWITCH ///////////////////////////////////////////
    public void btn_play_pause(View view) {
        // prefs.is_playing is kept current by play, pause, load and restores, so the toggle
        // follows the saved state.
        if (prefs.is_playing)
            this.pause();
        else
            this.play();
    }

    private void play() {
        T.d("PLAY ");
        // The state is saved first, then the service is told to play, then the icon and
        // notification are redrawn from the new state.
        prefs.is_playing = true;
        prefs.save();
        soap.play();
        update_btn_play_pause();
        update_notification();
    }

    private void pause() {
        T.d("PAUSE");
        prefs.is_playing = false;
        prefs.save();
        soap.pause();
        update_btn_play_pause();
        update_notification();
    }

    /**
     * Returns null until the first binding completes and after the service's process is lost.
     */
    public final static SoapService getSoap() {
        return soap;
    }

    private void logException(Exception e) {
        e.printStackTrace();
        T.e(e.getClass().getName() + " " + e.getMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    private void setup_gui()
    {
        setup_timer_slider();
        setup_volume_slider();
    }

    /**
     * The timer slider spans 0..1000, but 0 minutes sits at 45 and 120 minutes at 954.
     */
    final int SLIDER_MAX = 1000;
    final int SLIDER_MIN = 0;

    /**
     * The mapping is linear and extends past both ends: slider 1000 gives about 126.07 minutes and
     * slider 0 about -5.94.
     */
    final int SLIDER_OFF = 45;    // TIMER_SLIDER =   0
    final int SLIDER_120 = 954;    // TIMER_SLIDER = 120

    private void setup_timer_slider()
    {
        int time = prefs.timer;
        // Example: a saved timer of 60 gives 45 + 60 * 909/120 = 499.5, truncated to 499; 125
        // gives 991.
        int slider_i = value2slider(SLIDER_OFF, SLIDER_120, 0, 120, time);

        SeekBar timerSlider = findViewById(R.id.timerSlider);
        timerSlider.setMax(SLIDER_MAX);
        timerSlider.setProgress(slider_i);
        update_timer_text(time);

        timerSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                soap.set_timer( prefs.timer );
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int slider_i, boolean fromUser) {
                float time_f = slider2value(SLIDER_OFF, SLIDER_120, 0, 120, slider_i);
                int time_i = (int) time_f;

                // The setProgress below re-enters this listener with fromUser false, and that
                // branch only logs, so snapping does not loop.
                if (fromUser==true) {
                    T.v(String.format(Locale.getDefault(),
                                             "User moved slider. slider_i=%d time_f=%f time_i=%d.",
                                             slider_i, time_f, time_i));

                    // Example: slider 499 gives about 59.93, cast to 59, which snaps to 60 and
                    // moves the thumb back to 499; slider 1000 gives 126, snapped to 125 for
                    // continuous play.
                    time_i = timer_snap_to_grid(time_i);
                    T.v(String.format(Locale.getDefault(),
                                             "Snap to %d.", time_i));
                    int slider_d = value2slider(SLIDER_OFF, SLIDER_120, 0, 120, time_i);
                    seekBar.setProgress(slider_d);
                    update_timer_text(time_i);

                    prefs.timer = time_i;
                    prefs.save();
                } else {
                    T.v(String.format(Locale.getDefault(),
                                             "Program changed timer countdown to %d (slider_i=%d).",
                                             time_i, slider_i));
                }
            }
        });
    }

    private int timer_snap_to_grid(int n) {
        float nf = n;
        // Negative input floors downward: -5 gives down -5 and up 0, keeps -5, and the clamp below
        // raises it to 5.
        float down = (float) Math.floor(nf/TIME_INTERVAL)*TIME_INTERVAL;
        float up = down + TIME_INTERVAL;
        if (nf-down < up-nf)
            nf = down;
        else
            nf = up;

        // Clamping keeps results within 5..125, so the slider can never pick 0 minutes through a
        // user drag.
        if (nf > CONTINUOUS_PLAY) nf = CONTINUOUS_PLAY;
        else if (nf < TIME_MIN) nf = TIME_MIN;
        return (int) nf;
    }

    private void setup_volume_slider()
    {
        float volume = prefs.volume;
        // Flooring maps 0.555 to 55; a later programmatic update then stores 0.55 back, because
        // the listener also runs for changes not made by the user.
        int slider_i = (int) Math.floor(volume * 100f); // [0,1] -> [0,100]

        SeekBar volumeSlider = findViewById(R.id.volumeSlider);
        volumeSlider.setMax(100);
        volumeSlider.setProgress(slider_i);

        volumeSlider.setOnSeekBarChangeListener(
            new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int slider_i, boolean fromUser) {
                // Unlike the timer listener, both branches fall through to store the volume and
                // send it to the service, so update_volume_slider also resends the volume.
                if (fromUser==true) {
                    T.v(String.format(Locale.getDefault(), "User has changed the volume to %d.", slider_i));
                } else {
                    T.v(String.format(Locale.getDefault(), "Program has changed the volume to %d.", slider_i));
                }
                prefs.volume = slider_i / 100f; // [0,100] -> [0,1]
                soap.set_volume( prefs.volume );
                prefs.save();
            }
        });
    }

    /**
     * Also called from update_gui, and it refreshes the volume slider along with the timer.
     */
    private void update_timer(int time)    // Called when the service reports a timer update.
    {
        update_volume_slider();
        update_timer_slider(time);
        update_timer_text(time);
    }    // update_timer()

    private void update_timer_slider(int time)
    {
        // A programmatic setProgress, so the timer listener only logs and prefs.timer is not
        // overwritten by the countdown.
        int slider_i = value2slider(SLIDER_OFF, SLIDER_120, 0, 120, time);
        ((SeekBar) findViewById(R.id.timerSlider)).setProgress(slider_i);
    }

    private void update_volume_slider() {
        float volume = prefs.volume;
        T.v("prefs.volume = " + prefs.volume);
        int slider_i = (int) Math.floor(volume * 100f); // [0,1] -> [0,100]
        ((SeekBar) findViewById(R.id.volumeSlider)).setProgress(slider_i);
    }

    private void update_timer_text(int time)
    {
        TextView t = (TextView) (findViewById(R.id.id_time));
        // Accepts 0..125; anything outside logs an error and leaves the text unchanged.
        if (time < 0 || time > CONTINUOUS_PLAY) {
            T.e("INTERNAL ERROR: time out of bounds!");
            return;
        }
        String cts;
        String min;
        // 1 shows "1 min", 0 shows "0 mins", and 125 shows "Continuous Play".
        if (time != CONTINUOUS_PLAY) {
            if (time == 1)
                min = "min";
            else
                min = "mins";
            cts = String.format(Locale.getDefault(),"%d %s", time, min);
        } else
            cts = "Continuous Play";
        T.v(cts);
        t.setText(cts);

    }    // update_timer_text()

    private void update_eq_btn() {
        Resources res = this.getResources();
        boolean lite = res.getBoolean(R.bool.lite);
        final boolean btUnlockable = res.getBoolean(R.bool.btUnlockable);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Later calls override earlier ones: a lite build starts locked and is unlocked by "Pro"
        // with btUnlockable or by a purchase SKU containing "equalizer"; a non-lite build is
        // always unlocked.
        if (lite) {
            T.v(
                    "*** LITE *** LITE *** LITE *** "
                            + "LITE *** LITE *** LITE *** "
                            + "LITE ");
            this.set_eq(false);
        }
        else {
            T.v(
                    "*** PRO  *** PRO  *** PRO  *** "
                            + "PRO  *** PRO  *** PRO  *** "
                            + "PRO  ");
            set_eq(true);
        }
        if(preferences.getBoolean("Pro",false) && btUnlockable)
            set_eq(true);
        if(BillingManager.purchasesContainSkuContaining("equalizer"))
            set_eq(true);
    }

    /**
     * Replaces both the icon and the click listener, so the button's target always matches the
     * last isOwned passed in.
     */
    private void set_eq(boolean isOwned) {
        ImageButton eqBtn = findViewById(R.id.eq_button);
        Resources res = this.getResources();
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.btn_eq(isOwned);
            }
        };
        if(isOwned) {
            eqBtn.setImageDrawable(res.getDrawable(R.drawable.eq_button));
        } else {
            eqBtn.setImageDrawable(res.getDrawable(R.drawable.add_eq_icon));
        }
        eqBtn.setOnClickListener(clickListener);
    }

    /**
     * Maps a slider position linearly through the points (slider_min, value_min) and (slider_max,
     * value_max); slider 499 with the timer points gives (120/909) * 454 ≈ 59.93. An equal
     * slider_min and slider_max returns 1 instead of dividing by zero.
     */
    private float slider2value(int slider_min, int slider_max, float value_min, float value_max, int slider_value)
    {
        // value = a * slider + b
        float range_slider = slider_max - slider_min;
        float range_value = value_max - value_min;
        float slider = slider_value;

        if (range_slider == 0) {
            T.e("Divide by zero!!!");
            return 1;
        }
        float k = range_value/range_slider;
        float b = value_min - (k*slider_min);
        return ((k * slider) + b);
    }

    /**
     * Inverse of slider2value; the cast truncates toward zero, so 60 minutes gives 499.5 and then
     * 499, and a round trip can come back one minute lower until snapped. An equal value_min and
     * value_max returns 1.
     */
    private int value2slider(int slider_min, int slider_max, float value_min, float value_max, float value)
    {
        // slider = c * value + d
        float range_slider = slider_max - slider_min;
        float range_value = value_max - value_min;

        if (range_value == 0) {
            T.e("Divide by zero!!!");
            return 1;
        }
        float c = range_slider/range_value;
        float d = slider_min - (c*value_min);
        float slider = (c * value) + d;
        T.v(String.format("slider = %f",slider));
        int i_slider = (int)slider;
        T.v(String.format("i_slider = %d",i_slider));
        return i_slider;
    }

    /**
     * Inflates fragment_main into the container; the public no-argument constructor lets the
     * system recreate the fragment after the activity is recreated.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {}

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }


    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's "message" extra holds a Message value; PLAY and PAUSE only redraw the
            // icon, and UPDATE_TIMER reads the countdown from prefs, not from the intent.
            Message m = (Message) intent.getSerializableExtra("message");
            T.v("Received message: " + m.name());
            switch (m) {
                case INIT:
                    break;
                case PLAY:
                case PAUSE:  update_btn_play_pause(); break;
                case UPDATE_TIMER:
                    T.v("prefs.timer_countdown = " + prefs.timer_countdown);
                    update_timer(prefs.timer_countdown);
                    break;
                default:     T.e("INTERNAL ERROR: Received unkown message!" + m.name());
            }
        }
    };
}
