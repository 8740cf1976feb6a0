/*
 * Robolectric tests for the equalizer screen and for unlocking the full feature set from a
 * connected speaker. Each test clears static state with Start.newProcess and, where needed, seeds
 * BillingClient's static lists so the equalizer counts as owned. It then launches through
 * Start.launch and opens EqActivity from the intent the equalizer button starts. Band changes are
 * checked in three places: on screen, in the engine (whose per-band filters and sound are read by
 * reflection from the Soap singleton), and in what SoapPrefs saves.
 */
package com.dormemex.tinnitustherapypro;

import static com.dormemex.tinnitustherapypro.SoundChoiceTest.names;
import static com.dormemex.tinnitustherapypro.SoundChoiceTest.open;
import static com.dormemex.tinnitustherapypro.SoundChoiceTest.openScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.crickettechnology.audio.Effect;
import com.crickettechnology.audio.Sound;
import com.dormemex.soap.Soap;
import com.dormemex.soap.SoapPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    /**
     * Set by each test before openEqualizer or assertPro, which both click views on it.
     */
    private MainActivity main;

    /**
     * Runs before each test because Robolectric keeps static fields from one test to the next, so
     * singletons and store entries would otherwise leak in.
     */
    @Before
    public void newProcess() {
        Start.newProcess();
    }

    /**
     * With this purchase owned at launch, the equalizer button opens EqActivity instead of the
     * market. Both the listing and the purchase must be in place before launch, when billing reads
     * them.
     */
    private static void ownEqualizer() {
        BillingClient.STORE.add(new SkuDetails("equalizer", "Equalizer", "12 bands", "$1.99"));
        BillingClient.OWNED.add(new Purchase("equalizer"));
    }

    /** The gain, in dB, that the engine's filter for the band has. */
    private static float engineGain(int band) {
        // Band index matches the adapter position: dragging row 11 changes engineGain(11).
        Effect[] effects = ReflectionHelpers.getField(Soap.getInstance(), "effect");
        Map<Integer, Float> params = ReflectionHelpers.getField(effects[band], "params");
        // Unboxing throws if the filter holds no value under this key.
        return params.get(3);
    }

    /**
     * Kept so the test can take EqActivity through pause, stop and destroy, then check that it
     * unbound from the service.
     */
    private ActivityController<EqActivity> eqScreen;

    private EqActivity openEqualizer() {
        main.findViewById(R.id.eq_button).performClick();
        // openScreen first asserts that the started intent targets EqActivity, then builds it and
        // brings it to resumed.
        eqScreen = openScreen(EqActivity.class, shadowOf(main).getNextStartedActivity());
        // Runs work posted during setup, such as the service connection callback, before the
        // screen is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return eqScreen.get();
    }

    private static SeekBar band(EqActivity eq, int band) {
        // Builds a fresh row with no recycled view, so the slider reflects the adapter's current
        // gain.
        return eq.eq_adapter.getView(band, null, eq.list).findViewById(R.id.gainSeekBar);
    }

    /** The user drags a band's slider to the given position. */
    private static void drag(SeekBar slider, int position) {
        // Calls the slider's listener directly with fromUser true, as a touch would. The slider's
        // own progress is not changed here, which is why later checks build a new row from the
        // adapter.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, position, true);
    }

    @Test
    public void equalizerSetsSavesSwitchesAndResetsBandGains() {
        ownEqualizer();
        main = Start.launch().get();
        EqActivity eq = openEqualizer();

        // A first launch loads White Noise, so the equalizer opens for that sound.
        assertEquals("White Noise", ((TextView) eq.findViewById(R.id.eq_sound_name)).getText().toString());
        assertEquals(12, eq.eq_adapter.getCount());
        View top = eq.eq_adapter.getView(11, null, eq.list);
        assertEquals("16k", ((TextView) top.findViewById(R.id.graduations_left_place_holder)).getText().toString());
        SeekBar slider = top.findViewById(R.id.gainSeekBar);
        // Each slider spans 0 to 2400, and 1200 is a flat 0 dB band.
        assertEquals(2400, slider.getMax());
        assertEquals(1200, slider.getProgress());

        // The checks fit gain = (progress - 1200) / 100: 1800 gives +6 dB, 600 gives -6 dB, and
        // 1200 gives 0.
        drag(slider, 1800);
        drag(band(eq, 0), 600);
        assertEquals(6f, engineGain(11), 1e-4);
        assertEquals(-6f, engineGain(0), 1e-4);
        // The top band's gain is also saved, which the second test relies on across a restart.
        assertEquals(6f, SoapPrefs.getInstance().filter_restore(11), 1e-4);

        // Each of eq1 and eq2 holds its own set of band gains. Switching to eq2 shows a flat
        // curve, and switching back to eq1 restores the +6 dB on the top band in both the engine
        // and the slider.
        ImageButton eq1 = eq.findViewById(R.id.eq1);
        ImageButton eq2 = eq.findViewById(R.id.eq2);
        assertTrue(eq1.isSelected());
        eq2.performClick();
        assertTrue(eq2.isSelected());
        assertFalse(eq1.isSelected());
        assertEquals(0f, engineGain(11), 1e-4);
        assertEquals(1200, band(eq, 11).getProgress());
        eq1.performClick();
        assertEquals(6f, engineGain(11), 1e-4);
        assertEquals(1800, band(eq, 11).getProgress());

        // Reset returns both changed bands to 0 dB in the engine and clears the saved top-band
        // value.
        eq.findViewById(R.id.eq_reset).performClick();
        assertEquals(0f, engineGain(11), 1e-4);
        assertEquals(0f, engineGain(0), 1e-4);
        assertEquals(0f, SoapPrefs.getInstance().filter_restore(11), 1e-4);

        ((SeekBar) eq.findViewById(R.id.volumeSlider)).setProgress(30);
        // The volume slider here drives the same engine sound as the main screen: progress 30
        // gives volume 0.3.
        Sound sound = ReflectionHelpers.getField(Soap.getInstance(), "sound");
        assertEquals(0.3f, sound.getVolume(), 1e-6);

        // Destroying the screen must unbind its connection; the check matches EqActivity's own
        // mConnection field.
        eqScreen.pause().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections()
                .contains(ReflectionHelpers.getField(eq, "mConnection")));
    }

    @Test
    public void gainSavedOnTheTopBandReachesTheEngineWhenTheSoundLoads() {
        ownEqualizer();
        main = Start.launch().get();
        // Saves +6 dB on the top band before the simulated restart.
        drag(band(openEqualizer(), 11), 1800);

        // Clears static state as a new process would, so the gain must come back from saved state
        // when the sound loads.
        Start.newProcess();
        // The log is cleared so the loop below sees only messages from the second launch.
        ShadowLog.clear();
        Start.launch();

        assertEquals(6f, engineGain(11), 1e-4);
        // No log line may mention an out-of-range value, so restoring band 11 must be accepted by
        // the engine.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg, item.msg.contains("out of range"));
    }

    /**
     * Each call returns the device at one fixed address with a new name; the tests vary only the
     * name.
     */
    private static BluetoothDevice speaker(String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Checks three signs of the unlocked mode with nothing bought: the title, the equalizer button
     * opening EqActivity, and all 7 sounds listed instead of the 2 free ones.
     */
    private void assertPro() {
        assertEquals("Tinnitus Sleep Pro", main.getTitle().toString());
        main.findViewById(R.id.eq_button).performClick();
        assertEquals(EqActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_select).performClick();
        assertEquals(7, names(open(SoundListActivity.class, shadowOf(main).getNextStartedActivity())).size());
    }

    @Test
    public void speakerNamedBstConnectingUnlocksPro() {
        main = Start.launch().get();
        assertEquals("Tinnitus Sleep Lite", main.getTitle().toString());

        // A connection broadcast for a device named BST-200 unlocks the full mode while the app is
        // already running.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker("BST-200")));
        // Lets the receiver run and show its toast before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sound Oasis speaker detected\n\tPro features unlocked", ShadowToast.getTextOfLatestToast());
        assertPro();
    }

    @Test
    public void speakerNamedBstConnectedAtStartUnlocksPro() {
        // Here the speaker is already connected on A2DP before launch, so the unlock must come
        // from the profile query at start rather than from a broadcast.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(a2dp).addDevice(speaker("BST-200"), BluetoothProfile.STATE_CONNECTED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, a2dp);

        main = Start.launch().get();

        assertPro();
    }
}
