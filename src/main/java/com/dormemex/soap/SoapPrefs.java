package com.dormemex.soap;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormemex.trace.T;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Singleton holding app state mirrored in SharedPreferences "SoapPreferences". Fields are public
 * and are written straight to storage by save.
 */
public class SoapPrefs
{
    // ========================================
    // Singleton: one unique instance of SoapPrefs
    // ========================================
    private static SoapPrefs instance = null;

    private SoapPrefs()
    {
        // Exist only to defeat instantiation.
    }

    public static SoapPrefs getInstance()
    {
        T.v();
        if(instance == null)
        {
            instance = new SoapPrefs();
            if (instance == null)
                T.e("ERROR: NULL POINTER!!! Could not create the 'SoapPrefs' singleton!!!");
            else
                T.v("Created the 'SoapPrefs' singleton.");
        }
        return instance;
    }

    private Context context;
    SharedPreferences sharedPref;
    SharedPreferences.Editor editor;

    public String  sound;
    public float   volume;
    public int     timer;
    public int     timer_countdown;
    public boolean is_playing;
    public boolean is_loaded;
    public boolean quit;

    public int eq_preset;
    String key;

    // ========================================
    // Initialisation
    // ========================================
    public void init(Context context)
    {
        this.context = context;
        sharedPref = this.context.getSharedPreferences("SoapPreferences", Context.MODE_PRIVATE);

        // Clearing preference should only happen once
        editor = sharedPref.edit();
        // A one-time wipe gated by the "updateV116" flag; the "Pro" flag is read first so that it
        // survives the clear.
        if (!sharedPref.getBoolean("updateV116", false)) {
            T.v("Clearing Soap Prefs");
            boolean donate = sharedPref.getBoolean("Pro", false);
            // Each apply is asynchronous, but later edits through the same editor queue behind it,
            // so the flag and "Pro" stay.
            editor.clear().apply();
            editor.putBoolean("updateV116", true).apply();
            editor.putBoolean("Pro", donate).apply();
        }

        restore();
        preset_restore();
    }

    // ========================================
    // SAVE / RESTORE
    // ========================================
    /**
     * @name  Save
     * @brief Saves all the variable to the device settings.
     **/
    public void save()
    {
        T.v("saving prefs: " + sound);

        editor.putString("SOUND", sound);
        editor.putFloat("VOLUME", volume);
        editor.putInt("TIMER", timer);
        editor.putInt("TIMER_COUNTDOWN", timer_countdown);
        editor.putBoolean("IS_PLAYING", is_playing);
        editor.putBoolean("IS_LOADED", is_loaded);
        editor.putBoolean("QUIT", quit);
        // commit writes synchronously on the calling thread. It runs on every minute of the
        // countdown and on every state change.
        editor.commit();
    }

    /**
     * @name Restore
     * @brief Get the data from the device setting
     **/
    public void restore()
    {
        volume = sharedPref.getFloat("VOLUME", 0.7f);
        sound = sharedPref.getString("SOUND", null);
        timer = sharedPref.getInt("TIMER", 125);
        // Defaults: timer 125 (continuous play), countdown 120 minutes, volume 0.7, quit true.
        timer_countdown = sharedPref.getInt("TIMER_COUNTDOWN", 120);
        is_playing = sharedPref.getBoolean("IS_PLAYING", false);
        is_loaded = sharedPref.getBoolean("IS_LOADED", false);
        quit = sharedPref.getBoolean("QUIT", true);

        T.v(String.format(Locale.getDefault(), "    volume           = %f", volume));
        T.v(String.format(Locale.getDefault(), "    sound            = %s", sound));
        T.v(String.format(Locale.getDefault(), "    timer            = %d", timer));
        T.v(String.format(Locale.getDefault(), "    timer_countdown  = %d", timer_countdown));
        T.v(String.format(Locale.getDefault(), "    is_playing       = %b", is_playing));
        T.v(String.format(Locale.getDefault(), "    is_loaded        = %b", is_loaded));
        T.v(String.format(Locale.getDefault(), "    quit             = %b", quit));

        T.v("Restoring EQ");
        // Reloads eq_preset for the restored sound, so the preset follows whichever sound is
        // current.
        preset_restore();
    }

    // ========================================
    // Equalizer Preset
    // ========================================
    private void preset_setup()
    {
        if(sound == null)
            T.e("sound is null!");

        // Build the key
        key = String.format(Locale.getDefault(), "S%s", sound);
        T.v(String.format(Locale.getDefault(), "key=%s", key));
    }

    /**
     * @name Equalizer Presets Save
     * @brief Save the equalizer preset selection
     **/
    public void preset_save()
    {
        T.v(String.format(Locale.getDefault(), "Saving eq_preset = %d", eq_preset));

        preset_setup();

        editor.putInt(key, eq_preset);
        editor.commit();
    }

    /**
     * @name Equalizer Presets Restore
     * @brief Restore the equalizer preset selection
     **/
    public void preset_restore()
    {
        preset_setup();

        // Defaults to preset 0 when this sound has never been saved.
        eq_preset = sharedPref.getInt(key, 0);

        T.v(String.format(Locale.getDefault(), "Restore eq_preset = %d", eq_preset));
    }

    /**
     @brief The preset and filter number information is embedded in the key. This routine checks the values are in range and builds the key.
     @param filter  the filter index
     */
    private void filter_setup(int filter)
    {
        if(sound == null)
            T.e("sound_id is null!");

        // Out-of-range values are only logged, and the key is built anyway.
        if( eq_preset != 0 && eq_preset != 1 )
            T.e(String.format(Locale.getDefault(), "eq_preset (%d) is out of range !", eq_preset));

        // Accepts filters 0 to 11, one for each of the equalizer's FILTER_COUNT (12) bands.
        if( filter < 0 || filter > 11 )
            T.e(String.format(Locale.getDefault(), "filter_index  (%d) is out of range !", filter));

        // Build the key
        key = String.format(Locale.getDefault(), "S%s_P%d_F%d", sound, eq_preset, filter);
        T.v(String.format(Locale.getDefault(), "key=%s", key));
    }

    /**
     * @name Equalizer Filter Save
     * @brief Save one filter in the current equalizer preset
     **/
    public void filter_save(int filter, float gain)
    {
        filter_setup(filter);

        T.v(String.format(Locale.getDefault(), "filter[%d] = %f", filter, gain));
        editor.putFloat(key, gain);
        editor.commit();
    }

    /**
     * @name Equalizer Filter Restore
     * @brief Restore one filter in the current equalizer preset
     **/
    public float filter_restore(int filter)
    {
        filter_setup(filter);
        // An unsaved band reads as 0.0, which matches the flat gain set in eq_init.
        float v = sharedPref.getFloat(key, 0.0f);

        T.v(String.format(Locale.getDefault(), "filter[%d] = %f", filter, v));

        return v;
    }

    /**
     * @name   Serialize a list of strings
     * @brief  Convert the list to a JSON string.
     */
    public static String serializeList(ArrayList<String> list)
    {
        String json = new Gson().toJson(list);
        T.v("Saving Result: " + json);
        return json;
    }

    public static ArrayList<String> deserializeList(String jsonString)
    {
        T.v("Loading: " + jsonString);
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        // fromJson returns null for null or empty input; that case becomes an empty list, so
        // callers never receive null.
        ArrayList<String> tags = new Gson().fromJson(jsonString, type);
        if (tags == null)
            tags = new ArrayList<>();
        T.v("Loaded VO sounds: " + tags);
        return tags;
    }
}
