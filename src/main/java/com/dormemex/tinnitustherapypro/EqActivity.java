package com.dormemex.tinnitustherapypro;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormemex.soap.SoapPrefs;
import com.dormemex.soap.SoapService;
import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;

import java.util.Locale;

/**
 * Equalizer screen: two presets, per band gains, a volume slider and the current sound title; its
 * controls are built only after the service is bound.
 */
public class EqActivity extends TraceFragementActivity {
    private SoapService soap;
    Intent serviceIntent;

    Sounds.Sound current_sound = null;


    boolean mIsBound = false;
    SoapPrefs prefs = null;
    ListView list;
    EqAdapter eq_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eq);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // Initialize sounds list
        T.d("Initialize Sounds");
        Sounds.getInstance().init(this.getApplicationContext());

        // Retrieve current sound information and make sure that shared prefs are set.

        prefs = SoapPrefs.getInstance();
        prefs.init(this);

        prefs.restore();
        // Clears quit and saves it at once so other readers of the prefs see it.
        prefs.quit = false;
        prefs.save();


        // On the first run falls back to the first sound and saves it, so later runs take the else
        // branch.
        if (prefs.sound == null) {
            // This section of code should be run only once: when application is run for the first time.
            //  Then, prefs.sound always != null
            T.i("prefs.sound is null. Initializing it from ITEMS[0].");
            T.i( "This should happen only the first time the application is run.");
            current_sound = Sounds.ITEMS.get(0);
            prefs.sound = current_sound.id;
            prefs.save();
        } else {
            // ideal case, preferences have already been saved
            current_sound = Sounds.ITEM_MAP.get(prefs.sound);
            // Fails if the saved id no longer maps to a sound.
            T.v("current_sound = %s", current_sound.name);
        }

        // Initialize player
        soap_connect();
    }

    @Override
    protected void onDestroy() {
        soap_disconnect();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.eq, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Preset buttons are tagged "0" and "1"; tapping the selected one does nothing, tapping the
     * other swaps the selection.
     */
    public void onToggleClicked(View view) {
        T.v();
        if (eq_adapter == null) {
            return;
        }

        ImageButton eq1 = findViewById(R.id.eq1);
        ImageButton eq2 = findViewById(R.id.eq2);

        String tag = (String) view.getTag();

        // determine which preset was clicked
        int preset_index = -1;
        if (tag.equals("0") || tag.equals("1")) {
            preset_index = Integer.parseInt(tag);
        } else {
            T.e("INTERNAL ERROR: tag should be 0 or 1 !");
        }

        // determine which preset was _not_ clicked
        ImageButton other_button = (ImageButton) view;
        if (other_button == eq1) {
            other_button = eq2;
        } else {
            other_button = eq1;
        }

        // activate preset, if needed, otherwise do nothing
        if (view.isSelected()) {
            T.v("Do nothing");
        } else {
            T.v("Toggle both");
            view.setSelected(!view.isSelected());
            other_button.setSelected(!other_button.isSelected());
            T.v(String.format(Locale.getDefault(),"preset_index=%d",preset_index));
            // The preset is saved before the gains are read, since filter_restore reads the gains
            // for the current preset.
            prefs.eq_preset = preset_index;

            // save current eq preset to preferences
            prefs.preset_save();
            // change eq gains to match the preset which was just clicked
            // eq gains are saved in saved soappref
            for (int i = 0; i < eq_adapter.getCount(); i++) {
                float gain = prefs.filter_restore(i);
                soap.eq_set_gain(i, gain);
            }

            refresh_sliders();
        }
    }

    /**
     * Sets every band to 0 in the player and in the prefs, since the service call does not save.
     */
    public void onResetClicked(View view) {
        T.v();
        if (eq_adapter == null) {
            return;
        }
        // go through all the eq bands, and reset them to 0
        for (int i = 0; i < eq_adapter.getCount(); i++) {
            soap.eq_set_gain(i, 0);
            // only setting soap doesn't update the preferences, so update them separately
            prefs.filter_save(i, 0);
        }
        refresh_sliders();
    }

    // update the UI for the equalizer EQ bands
    private void refresh_sliders() {
        eq_adapter.notifyDataSetChanged();
        list.refreshDrawableState();
    }

    private void setup_gui() {
        setup_equalizer();
        setup_volume_slider();
        setup_sound_title();
    }

    /**
     * Needs soap to be bound because the adapter takes the band frequencies from it.
     */
    private void setup_equalizer() {

        // Enable last eq slot
        ImageButton eq1 = findViewById(R.id.eq1);
        ImageButton eq2 = findViewById(R.id.eq2);

        // this call assigns an saved number for preset_index to prefs.eq_preset
        prefs.preset_restore();

        // select the preset button that was saved
        if (prefs.eq_preset == 0) {
            eq1.setSelected(true);
        } else {
            eq2.setSelected(true);
        }


        list = findViewById(R.id.equalizerListView);

        // get the multiple EQ sliders, and set them up and configure them
        eq_adapter = new EqAdapter(this, soap.eq_get_filter_freq_str(), soap, prefs);
        list.setAdapter(eq_adapter);

    }

    private void setup_volume_slider() {
        // Volume 0.0 to 1.0 maps to 0 to 100; for example 0.75 gives 75.
        int index = (int) Math.floor((prefs.volume * 100));

        SeekBar volume_slider = findViewById(R.id.volumeSlider);
        volume_slider.setMax(100);
        // setProgress may call the listener below, which also saves the volume.
        volume_slider.setProgress(index);
        volume_slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromTouch) {
                if (fromTouch) {
                    T.v(String.format(
                            Locale.getDefault(),"User has changed the volume to %d.", progress));
                }
                else {
                    T.v(String.format(
                            Locale.getDefault(),"Program has changed the volume to %d.", progress));
                }
                // Each change, from touch or code, is sent to the player and saved.
                prefs.volume = progress / 100f;

                soap.set_volume(prefs.volume);
                prefs.save();

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setup_sound_title() {
        T.v();

        TextView txt = findViewById(R.id.eq_sound_name);
        T.v(String.format(" %s [%s]", current_sound.name, current_sound.file));
        txt.setText(current_sound.name);
    }

    /**
     * Connection to the Soap service; sets up the GUI once connected.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Works only for a binder from this process, since LocalBinder returns the service
            // object directly.
            soap = ((SoapService.LocalBinder) binder).getService();

            if (soap == null) {
                T.e("soap is null");
            } else {
                T.v("Soap service successfully connected.");
                // The GUI is built only here, because every control needs the service.
                setup_gui();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            soap = null;
            T.e("Soap service unexpectedly disconnected!!!");
        }
    };



    private void soap_connect() {
        soap_bind();
    }

    private void soap_disconnect() {
        soap_unbind();
    }

    /**
     * Bind to the Soap service.
     */
    private void soap_bind() {
        if (!mIsBound) {
            try {
                T.d("Bind to service...");
                serviceIntent = new Intent(this, SoapService.class);
                // BIND_AUTO_CREATE starts the service if it is not running.
                bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
                // Marked bound as soon as the bind call returns, before the connection arrives.
                mIsBound = true;
            } catch (Exception e) {
                logException(e);
            }
        } else {
            T.d("Already bound.");
        }
    }

    /**
     * Unbind from soap service
     */
    private void soap_unbind() {
        // The flag prevents a second unbind, which would throw.
        if (mIsBound) {
            try {
                T.d("Unbinding from service...");
                unbindService(mConnection);
                mIsBound = false;
            } catch (Exception e) {
                logException(e);
            }
        }
    }


    private void logException(Exception e) {
        e.printStackTrace();
        T.e(e.getClass().getName() + " " + e.getMessage());
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_eq, container, false);
        }
    }
}
