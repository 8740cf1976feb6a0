package com.dormemex.soap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.crickettechnology.audio.Ck;
import com.crickettechnology.audio.Config;
import com.crickettechnology.audio.Effect;
import com.crickettechnology.audio.EffectBus;
import com.crickettechnology.audio.EffectType;
import com.crickettechnology.audio.Sound;
import com.dormemex.trace.T;

import java.util.Locale;

/**
 * Singleton owning the audio engine, the sound being played, the twelve-band equalizer and the
 * sleep-timer state machine. Handlers are created at field init, so the first getInstance call
 * must run on a thread with a Looper.
 */
public class Soap
{
    Sound sound = null;
    Effect[] effect;
    EffectBus bus;

    SoapPrefs prefs = null;

    private boolean initialized = false;
    boolean is_ticking;
    final Handler ck_handler = new Handler();

    LocalBroadcastManager lbm; // Local BroadCast Manager

    // TRACK EQUALIZER: FILTER-BY-FILTER POSITION AND LABELS
    final float[] filter_freq_float = {60.f, 170.f, 310.f, 600.f, 1000.f, 3000.f, 6000.f, 8000.f, 10000.f, 12000.f, 14000.f, 16000.f};
    /**
     * Must stay parallel to filter_freq_float, index for index, and both must hold FILTER_COUNT
     * entries.
     */
    final String[] filter_freq_str = {" 60", "170", "310", "600", " 1k", " 3k", " 6k", " 8k", "10k", "12k", "14k", "16k"};

    public final int FILTER_COUNT = 12;         // Number of filters in the equalizer
    final int MILLI_SECOND = 1;
    final int SECOND = 1*1000;
    final int MINUTE = 60*SECOND;
    final int TIMER_TICK_PERIOD = 1*SECOND;    // Timer tick period in milliseconds
    final int VOLUME_TICK_PERIOD = 1*SECOND;   // Volume tick period in milliseconds

    final Runnable ck_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Rescheduling stops on its own once playback is paused, so pausing needs no explicit
            // removeCallbacks.
            if(prefs.is_playing)
            {
                // The engine must be pumped about every 30 ms while playing.
                Ck.update();
                ck_handler.postDelayed(this, 30);
            }
        }
    };

    State   state;
    /**
     * Seconds elapsed within the current minute, 0 to 59; a TIMER_CLOCK_TICK arriving at 59 turns
     * into one minute off timer_countdown.
     */
    private int wrap_around_timer;

    final Handler timer_handler = new Handler();
    final Runnable timer_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            T.v("TIMER Runnable...");
            if(is_ticking)
            {
                // Reposts before dispatching the tick; a CLOCK_OFF raised by this tick removes
                // that repost again.
                timer_handler.postDelayed(this, TIMER_TICK_PERIOD);
                state_machine(Event.TIMER_CLOCK_TICK);
            }
        }
    };

    final Handler volume_handler = new Handler();
    final Runnable volume_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            T.v("VOLUME Runnable...");
            if(is_ticking)
            {
                // Same pattern as the timer tick: CLOCK_OFF removes the repost of both loops.
                volume_handler.postDelayed(this, VOLUME_TICK_PERIOD);
                state_machine(Event.VOLUME_CLOCK_TICK);
            }
        }
    };

    // ========================================
    // Singleton: one unique instance of Soap
    // ========================================
    private static Soap instance = null;

    private Soap()
    {
        // Exist only to defeat instantiation.
    }

    public static Soap getInstance()
    {
        T.v();
        if(instance == null)
        {
            instance = new Soap();
            if (instance == null)
                T.e("ERROR: NULL POINTER!!! Could not create the 'Soap' singleton!!!");
            else
                T.v("Created the 'Soap' singleton.");
        }
        return instance;
    }

    // ========================================
    // Initialisation
    // ========================================
    public void init(Context context)
    {
        T.v("Soap.init");

        if(!initialized)
        {
            // Onetime AUDIO initialisation
            T.v(">>>>>>>>>> Ck.init");
            Config config = new Config();
            config.NativeDebug = true;
            // Ck.init runs only once per process; the initialized flag guards against a second
            // call.
            Ck.init(context, config);

            prefs = SoapPrefs.getInstance();
            prefs.init(context);
            // The state machine reads prefs on every event, so prefs must be restored before
            // state_init.
            prefs.restore();

            T.v(String.format(Locale.getDefault(),"----------> volume          = %f", prefs.volume));
            T.v(String.format(Locale.getDefault(),"----------> sound           = %s", prefs.sound));
            T.v(String.format(Locale.getDefault(),"----------> timer           = %d", prefs.timer));
            T.v(String.format(Locale.getDefault(),"----------> timer_countdown = %d", prefs.timer_countdown));

            state_init();
            eq_init();
            message_init(context);

            wrap_around_timer = 0;

            initialized = true;
        }
    }

    // ========================================
    // Shutdown
    // ========================================
    public void shutdown()
    {
        T.v();

        // Goes through the state machine, so in TIMER_OFF it only logs an unexpected-event error
        // and leaves the sound unpaused.
        pause();

        if(sound != null)
        {
            sound.stop();
            sound.destroy();
        }
    }

    // ========================================
    // Audio Loader and Player
    // ========================================
    public boolean load(String filename, boolean autoplay)
    {
        T.v("Soap.load");

        // Destroy previous sound
        if( sound != null )
        {
            T.i("Destroying previous sound");
            // Destroyed before the replacement is opened; if opening fails, sound still points at
            // the destroyed object.
            sound.destroy();
        }

        try
        {
            sound = Sound.newStreamSound(filename);

            if(sound == null)
            {
                T.e(String.format("Could not open sound %s", filename));
                return false;
            }

            // A loop count of -1 makes the stream repeat until stopped or paused.
            sound.setLoopCount(-1);

            // Wait for it to be ready
            while(true)
            {
                if(sound.isReady())
                {
                    T.v("Sound is ready!");
                    break;
                }
                T.v("Waiting for sound to become ready...");

                Ck.update();
                Thread.sleep(30);
            }

            T.v("Setting volume to " + prefs.volume);
            set_volume(prefs.volume);
            // Every new sound has to be attached to the global bus again, or the equalizer does
            // not apply to it.
            set_eq();

            if(autoplay)
            {
                // Only restarts the countdown and the clock; the caller's play() starts the sound.
                state_machine(Event.SELECT_SOUND);
            }
        }
        catch (Exception e)
        {
            T.e(String.format("exception: %s", e.toString()));

            return false;
        }

        return true;
    }

    public void destroy()
    {
        if(sound != null)
            sound.destroy();
    }

    // ========================================
    // User command
    // ========================================
    public void play()
    {
        state_machine(Event.PLAY);
    }

    public void pause()
    {
        state_machine(Event.PAUSE);
    }

    // =======================================
    // State machine actions
    // =======================================

    // --------------------------------------------------------------
    // action_play()
    // --------------------------------------------------------------
    private void action_play()
    {
        T.v("Soap.play");
        // is_playing is saved before play so that ck_runnable, posted below, sees true and keeps
        // rescheduling.
        prefs.is_playing = true;
        prefs.save();

        if(sound == null)
        {
            T.e("'sound' is null !");
            return;
        }

        // A paused sound is unpaused, and a stopped one is started from scratch; both checks can
        // apply on the same call.
        if(sound.isPaused())
        {
            T.v("sound was paused. Un-pausing...");
            sound.setPaused(false);
        }
        if(!sound.isPlaying())
        {
            T.v("sound was stopped. Playing...");
            sound.play();
        }

        // A pending ck_runnable is dropped first, so only one update loop runs.
        ck_handler.removeCallbacks(ck_runnable);
        ck_handler.post(ck_runnable);

        message_send(Message.PLAY);
    }

    // --------------------------------------------------------------
    // action_pause()
    // --------------------------------------------------------------
    private void action_pause()
    {
        T.v("Soap.pause");
        prefs.is_playing = false;
        prefs.save();

        if(sound == null)
        {
            T.e("'sound' is null !");
            return;
        }

        sound.setPaused(true);
        // A fade lowers only the sound's own volume; the next play is heard at the saved level.
        set_volume(prefs.volume);
        // Pausing always throws away any countdown progress, so the next play starts again at the
        // full timer value.
        timer_reset();

        message_send(Message.PAUSE);
        // UPDATE_TIMER follows PAUSE so the UI shows the countdown that was just reset.
        message_send(Message.UPDATE_TIMER);
    }

    // ========================================
    // Suspend, Resume, Stop and Display Status
    // ========================================
    public void suspend()
    {
        T.v();

        Ck.suspend();
    }

    public void resume()
    {
        T.v();

        Ck.resume();
    }

    public void stop()
    {
        T.v("Soap.stop");

        if(sound == null)
        {
            T.e("'sound' is null !");
            return;
        }

        sound.stop();
    }

    public void status()
    {
        T.v("DISPLAY STATUS");
        if(sound == null)
        {
            T.e("'sound' is null !");
            return;
        }
        T.v(String.format("isPaused  = %b", sound.isPaused()));
        T.v(String.format("isPlaying = %b", sound.isPlaying()));
        T.v(String.format("isReady   = %b", sound.isReady()));
    }

    /**
     * GET position.  Wrapper for the sound position
     */
    public float position()
    {
        return sound.getPlayPositionMs();
    }

    /**
     * SET volume.  Sets the SOUND volume
     * @param volume
     */
    public void set_volume(float volume)
    {
        T.v(String.format(Locale.getDefault(), "SET volume=%f", volume));

        sound.setVolume(volume);
    }

    /**
     * SET timer value
     * @param value timer value in minutes, where 125==continuous play.
     */
    public void set_timer(int value)
    {
        T.v(String.format(Locale.getDefault(), "SET timer=%d", value));

        timer_reset();
        state_machine(Soap.Event.TIMER_SLIDER);
    }

    // ========================================
    // 12-BAR EQUALIZER: MASTER EQUALIZER
    // ========================================
    private void eq_init()
    {
        effect = new Effect[FILTER_COUNT];
        for (int i=0;i<FILTER_COUNT; i++)
        {
            effect[i] = Effect.newEffect(EffectType.BIQUAD_FILTER);
            // Set the effect parameters.
            effect[i].setParam(0, 4.0f); // Filter type
            effect[i].setParam(1, filter_freq_float[i]); // Filter frequency with units in Hertz.
            effect[i].setParam(3, 0.0f); // Filter gain
            effect[i].setParam(2, 2.0f); // Filter Q or bandwidth.

            // Get the global effect bus and attach the effect to it. Once the effect
            // is added to the effect bus, it can be used by any channel or sound.
            bus = EffectBus.getGlobalEffectBus();
            bus.addEffect(effect[i]);
        }
    }

    private void set_eq()
    {
        sound.setEffectBus(bus);
    }

    /**
     * GET equalizer filter frequencies in string form
     * @return filter_freq_str[]
     */
    public String[] eq_get_filter_freq_str()
    {
        return filter_freq_str;
    }

    /**
     * SET filter frequency
     * @param index filter index
     * @param freq filter frequency (Hz)
     */
    public void eq_set_freq(int index, float freq)
    {
        T.v(String.format(Locale.getDefault(), "SET freq=%f", freq));

        // index must be 0 to FILTER_COUNT-1, otherwise the array access throws.
        effect[index].setParam(1, freq);
    }

    /**
     * SET filter gain
     * @param index filter index
     * @param gain filter gain
     */
    public void eq_set_gain(int index, float gain)
    {
        T.v(String.format(Locale.getDefault(), "SET gain=%f", gain));

        effect[index].setParam(3, gain);
    }

    /**
     * SET filter q
     * @param index filter index
     * @param q filter q
     */
    public void eq_set_q(int index, float q)
    {
        T.v(String.format(Locale.getDefault(), "SET q=%f", q));

        effect[index].setParam(2, q );
    }

    // ========================================
    // State Machine Enums
    // ========================================
    enum State
    {
        TIMER_OFF,
        TIMER_ON,
        CONTINUOUS_PLAY,
    }

    enum Event
    {
        TIMER_CLOCK_TICK,
        VOLUME_CLOCK_TICK,

        PLAY,
        PAUSE,
        TIMER_SLIDER,       // User adjusted the timer slider
        SELECT_SOUND,       // User selected a new sound
    }

    // ========================================
    // State Machine
    // ========================================
    private void state_init()
    {
        T.v();

        // 125 is the slider value meaning continuous play, with no countdown.
        if(prefs.timer == 125)
            set_state(State.CONTINUOUS_PLAY);
        else
            set_state(State.TIMER_OFF);

        // ALWAYS STARTS IN PAUSED STATE
        prefs.is_playing = false;
        // Always starts paused, whatever was last saved, so ck_runnable does not run until PLAY.
        prefs.save();

        set_clock(ClockCmd.CLOCK_OFF);

        // When started, set the wrap_around_timer and the timer countdown to the timer value
        timer_reset();
    }

    private void timer_reset()
    {
        // Set the wrap_around_timer to 0 and the timer countdown to the timer value
        wrap_around_timer = 0;
        // The countdown counts whole minutes, starting from the slider value in minutes.
        prefs.timer_countdown = prefs.timer;
        prefs.save();

        T.v(String.format(Locale.getDefault(), "Resetting timer to %d", prefs.timer_countdown));
    }

    private void state_machine(Event event)
    {
        // Reloads every pref on each event, which includes each one-second tick, so values set
        // elsewhere take effect right away.
        prefs.restore();  // to get the latest timer setting in case the user is dragging the timer slider

        T.v("state: " + state.name() + " received event: " + event.name());
        switch(state)
        {
            // ----------------------------------------------------------------------------
            case TIMER_OFF:
            {
                switch(event)
                {
                    case TIMER_SLIDER:
                    {
                        // Other slider values leave the state alone; the new countdown value came
                        // from timer_reset in set_timer.
                        if(prefs.timer == 125)
                        {
                            // USER SET THE TIMER SLIDER TO "CONTINUOUS PLAY" ("INFINITY")
                            set_state(State.CONTINUOUS_PLAY);
                        }
                    }
                    break;

                    // CLOCK_ON has to come before action_play? The order matters only in that
                    // CLOCK_ON logs an error if already ticking.
                    case PLAY:
                    {
                        // USER PRESSED PLAY
                        set_state(State.TIMER_ON);
                        set_clock(ClockCmd.CLOCK_ON);
                        action_play();
                    }
                    break;

                    case SELECT_SOUND:
                    {
                        // USER SELECTED NEW SOUND
                        // RESTART TIMER COUNTDOWN
                        timer_reset();

                        // Starts the clock without playing; the PLAY that the caller sends next
                        // starts the sound in TIMER_ON.
                        set_state(State.TIMER_ON);
                        set_clock(ClockCmd.CLOCK_ON);
                    }
                    break;

                    default:
                    {
                        event_error(event);
                    }
                }
            }
            break;

            // ----------------------------------------------------------------------------
            case TIMER_ON:
            {
                switch(event)
                {
                    case TIMER_SLIDER:
                    {
                        if(prefs.timer == 125)
                        {
                            set_clock(ClockCmd.CLOCK_OFF);

                            // USER SET THE TIMER SLIDER TO "CONTINUOUS PLAY" ("INFINITY")
                            set_state(State.CONTINUOUS_PLAY);
                        }
                    }
                    break;

                    case TIMER_CLOCK_TICK:
                    {
                        T.v("wrap_around_timer = " + wrap_around_timer);
                        // Example: with timer=3 the first decrement lands on the 60th tick, and
                        // the countdown hits 0 about 180 ticks after CLOCK_ON.
                        if(wrap_around_timer < 59)
                            wrap_around_timer++;
                        else
                        {
                            // A MINUTE HAS ELAPSED
                            wrap_around_timer = 0;
                            prefs.timer_countdown--;
                            prefs.save();
                            T.d(String.format(Locale.getDefault(), "timer_countdown = %d", prefs.timer_countdown));

                            if(prefs.timer_countdown == 0)
                            {
                                // TIME HAS COME. STOP THE MUSIC!
                                prefs.is_playing = false;
                                prefs.save();
                                action_pause();

                                // THEN, SWITCH TO "TIMER_OFF" STATE
                                set_clock(ClockCmd.CLOCK_OFF);
                                set_state(State.TIMER_OFF);
                            }

                            message_send(Message.UPDATE_TIMER);
                        }
                    }
                    break;

                    case VOLUME_CLOCK_TICK:
                    {
                        // The fade applies only when the timer is set to 10 minutes or less. Each
                        // tick removes volume/remaining seconds, so the volume reaches about zero
                        // as the countdown ends.
                        if(prefs.timer <= 10 && sound != null)
                        {
                            T.v("Threshold met, reducing volume...");
                            // Example: countdown 2, wrap 15 gives 60+60-15 = 105 seconds left. The
                            // value is not clamped, so when it reaches 0 the division yields
                            // Infinity.
                            float timeLeft = (prefs.timer_countdown-1)*60 +60 - wrap_around_timer;
                            float decByOneSec = sound.getVolume()/timeLeft;
                            // Only the sound's live volume is changed; prefs.volume is kept, so
                            // the next pause restores the full level.
                            set_volume(sound.getVolume() - decByOneSec);
                        }
                    }
                    break;

                    case SELECT_SOUND:
                    {
                        // USER SELECTED NEW SOUND
                        // RESTART TIMER COUNTDOWN
                        timer_reset();
                    }
                    break;

                    case PLAY:
                    {
                        // USER PRESSED PLAY, OR SELECTED A NEW SOUND; THE CLOCK IS ALREADY TICKING
                        action_play();
                    }
                    break;

                    case PAUSE:
                    {
                        // USER PRESSED PAUSE
                        // THE TIMER SHOULD NOT TICK ANYMORE
                        action_pause();
                        set_clock(ClockCmd.CLOCK_OFF);
                        set_state(State.TIMER_OFF);
                    }
                    break;

                    default:
                    {
                        event_error(event);
                    }
                }
            }
        break;

            // ----------------------------------------------------------------------------
            case CONTINUOUS_PLAY:
            {
                switch(event)
                {
                    case TIMER_SLIDER:
                    {
                        // Leaving continuous play does not reset the countdown, so it resumes from
                        // whatever timer_countdown holds.
                        if(prefs.timer != 125)
                        {
                            // The timer slider was adjusted by the user
                            // We need to restart the clock if the music is playing
                            if(prefs.is_playing)
                            {
                                // BACK TO PLAYING AND COUNTING DOWN
                                set_state(State.TIMER_ON);
                                set_clock(ClockCmd.CLOCK_ON);
                            }
                            else
                                set_state(State.TIMER_OFF);    // The music is not playing
                        }
                    }
                    break;

                    case SELECT_SOUND:
                    case TIMER_CLOCK_TICK:
                    case VOLUME_CLOCK_TICK:
                    {
                        // IGNORE THE NEW SOUND AND THE CLOCK TICKS
                    }
                    break;

                    case PLAY:
                    {
                        // USER PRESSED PLAY
                        action_play();
                    }
                    break;

                    case PAUSE:
                    {
                        // USER PRESSED PAUSE
                        action_pause();
                    }
                    break;

                    default:
                    {
                        event_error(event);
                    }
                }
            }
            break;

            // ----------------------------------------------------------------------------
            default:
            {
                T.e(String.format("INTERNAL ERROR: Unkown state: %s !", state.name()));
            }
            break;
        }
    }

    private void set_state(State s)
    {
        T.v(String.format("Setting state to %s", s.name()));
        // Plain assignment; the clock is switched separately by the callers.
        state = s;
    }

    // ========================================
    // On/Off Alarm Clock
    // ========================================
    enum ClockCmd
    {
        CLOCK_OFF,
        CLOCK_ON
    }

    private void set_clock(ClockCmd cmd)
    {
        switch(cmd)
        {
            case CLOCK_ON:
            {
                T.v("Clock ON");

                // Guarding with is_ticking keeps a second pair of tick loops from being started
                // while one is running.
                if(is_ticking)
                    T.e("INTERNAL ERROR: CLOCK_ON called while is_ticking==true");
                else
                {
                    is_ticking = true;
                    // The first tick comes one second after CLOCK_ON, not immediately.
                    timer_handler.postDelayed(timer_runnable, TIMER_TICK_PERIOD);
                    volume_handler.postDelayed(volume_runnable, VOLUME_TICK_PERIOD);
                }
            }
            break;

            case CLOCK_OFF:
            {
                T.v("Clock OFF");

                if(!is_ticking)
                    T.e("INTERNAL ERROR: CLOCK_OFF called while is_ticking==false");
                else
                {
                    is_ticking = false;
                    // Pending ticks are dropped, so a CLOCK_ON soon after starts the only loops.
                    timer_handler.removeCallbacks(timer_runnable);
                    volume_handler.removeCallbacks(volume_runnable);
                }
            }
            break;

            default:
            {
                T.e(String.format("INTERNAL ERROR! clock called with cmd = %s", cmd.name()));
            }
        }
    }

    private void event_error(Event event)
    {
        T.e(String.format(Locale.getDefault(), "INTERNAL ERROR: unexpected event (%s) !", event.name()));
    }

    // ========================================
    // Messages to the UI
    // ========================================
    private void message_init(final Context context)
    {
        Intent intent = new Intent("serviceToActivity");
        intent.putExtra("message", Message.INIT);
        // lbm is set only here, so message_send before init throws.
        lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(intent);
    }

    private void message_send(final Message msg)
    {
        Intent intent = new Intent("serviceToActivity");
        intent.putExtra("message", msg);
        T.v("message_send: " + msg.name());
        lbm.sendBroadcast(intent);
    }
}
