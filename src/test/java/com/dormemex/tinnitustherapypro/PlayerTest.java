/*
 * Robolectric tests for playback: the main screen's buttons, the volume and sleep-timer sliders,
 * the notification's play/pause action, and whether SoapService keeps running when the user
 * leaves. Each test clears static state and launches through Start.launch. It then checks that
 * three places agree: the engine Sound read by reflection from the Soap singleton, the play/pause
 * button's drawable, and the icon of the notification's first action. Timed behaviour is driven by
 * advancing the main looper's clock.
 */
package com.dormemex.tinnitustherapypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.crickettechnology.audio.Sound;
import com.dormemex.soap.Soap;
import com.dormemex.soap.SoapPrefs;
import com.dormemex.soap.SoapService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Set in each test that launches; the view helpers below read from it.
     */
    private MainActivity main;

    @Before
    public void newProcess() {
        Start.newProcess();
    }

    private static Sound engineSound() {
        return ReflectionHelpers.getField(Soap.getInstance(), "sound");
    }

    /**
     * A paused sound counts as not playing, so this requires playing and not paused.
     */
    private static boolean enginePlaying() {
        return engineSound().isPlaying() && !engineSound().isPaused();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private int playPauseImage() {
        ImageButton button = main.findViewById(R.id.button_play_pause);
        // Drawables are compared by the resource id they were created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private int notificationButton() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(SoapService.NOTIFICATION_ID);
        // The notification's first action is the play/pause toggle, and its icon shows which state
        // the service displays.
        return notification.actions[0].getIcon().getResId();
    }

    /** The user drags the timer slider to the given position and lets go. */
    private void dragTimer(int position) {
        SeekBar timer = main.findViewById(R.id.timerSlider);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(timer).getOnSeekBarChangeListener();
        // Replays a whole touch: start, one change with fromUser true, then release.
        listener.onStartTrackingTouch(timer);
        listener.onProgressChanged(timer, position, true);
        listener.onStopTrackingTouch(timer);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the given time and runs what falls due, including
        // the service's timer callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void playAndPauseButtonsDriveEngineButtonAndNotification() {
        main = Start.launch().get();

        click(R.id.button_play_pause);
        assertTrue(enginePlaying());
        assertEquals(R.drawable.pause, playPauseImage());
        assertEquals(R.drawable.notification_pause_button, notificationButton());

        // btn_pause and btn_play act on the same state as the toggle, so the toggle's image and
        // the notification icon follow them too.
        click(R.id.btn_pause);
        assertTrue(engineSound().isPaused());
        assertEquals(R.drawable.play, playPauseImage());
        assertEquals(R.drawable.notification_play_button, notificationButton());

        click(R.id.btn_play);
        assertTrue(enginePlaying());

        // The toggle pauses when the sound is already playing.
        click(R.id.button_play_pause);
        assertTrue(engineSound().isPaused());
    }

    @Test
    public void statusShowsEnginePositionAndStopStopsTheSound() {
        main = Start.launch().get();
        click(R.id.btn_play);
        // Three seconds on the looper clock show up as a 3.0 s position in the status toast.
        idle(Duration.ofSeconds(3));

        click(R.id.btn_status);
        assertEquals("Position: 3.0 s", ShadowToast.getTextOfLatestToast());

        // Stop ends playback, and the reported position goes back to 0.0 s.
        click(R.id.btn_stop);
        assertFalse(engineSound().isPlaying());
        click(R.id.btn_status);
        assertEquals("Position: 0.0 s", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeSliderSetsEngineVolumeAndSavesIt() {
        main = Start.launch().get();

        ((SeekBar) main.findViewById(R.id.volumeSlider)).setProgress(40);

        // Progress 40 maps to volume 0.4, and the same value is written to the SoapPreferences
        // file under VOLUME.
        assertEquals(0.4f, engineSound().getVolume(), 1e-6);
        assertEquals(0.4f, main.getSharedPreferences("SoapPreferences", Context.MODE_PRIVATE)
                .getFloat("VOLUME", 0), 1e-6);
    }

    @Test
    public void timerSliderSnapsToFiveMinuteStepsFromFiveToContinuousPlay() {
        main = Start.launch().get();

        // Worked cases from the checks: position 0 shows 5 mins, 290 shows and saves 30, and 1000
        // saves 125, which the label shows as Continuous Play.
        dragTimer(0);
        assertEquals("5 mins", text(R.id.id_time));
        dragTimer(290);
        assertEquals("30 mins", text(R.id.id_time));
        assertEquals(30, SoapPrefs.getInstance().timer);
        dragTimer(1000);
        assertEquals("Continuous Play", text(R.id.id_time));
        assertEquals(125, SoapPrefs.getInstance().timer);
    }

    @Test
    public void sleepTimerCountsDownFadesPausesAtZeroAndPlaysAgainAtSavedVolume() {
        main = Start.launch().get();
        // Position 83 gives the 5-minute timer.
        dragTimer(83);
        assertEquals("5 mins", text(R.id.id_time));
        // Play, a pause after half a second, then play again checks that the countdown still runs
        // after a pause and resume.
        click(R.id.button_play_pause);
        idle(Duration.ofMillis(500));
        click(R.id.button_play_pause);
        click(R.id.button_play_pause);

        // After one minute the label reads 4 mins and the volume is already below the saved level,
        // so the fade has begun.
        idle(Duration.ofSeconds(60));
        assertEquals("4 mins", text(R.id.id_time));
        assertTrue(enginePlaying());
        assertTrue(engineSound().getVolume() < SoapPrefs.getInstance().volume);

        // Once the five minutes are up, the sound pauses, the playing flag is cleared, and the
        // label goes back to the chosen 5 mins.
        idle(Duration.ofMinutes(4));
        assertTrue(engineSound().isPaused());
        assertFalse(SoapPrefs.getInstance().is_playing);
        assertEquals(R.drawable.play, playPauseImage());
        assertEquals("5 mins", text(R.id.id_time));

        // Playing again uses the saved volume, not the faded one.
        click(R.id.button_play_pause);
        assertTrue(enginePlaying());
        assertEquals(SoapPrefs.getInstance().volume, engineSound().getVolume(), 1e-6);
    }

    @Test
    public void serviceWithNoSoundLoadedTakesPauseStopStatusAndTimedPlay() {
        // Creates the service on its own, with no activity and no sound loaded; each call below
        // must return without throwing.
        ServiceController<SoapService> controller = Robolectric.buildService(SoapService.class).create();
        SoapService service = controller.get();
        service.pause();
        service.stop();
        service.status();
        // A saved 5-minute timer plus set_timer covers timed play with nothing loaded.
        SoapPrefs.getInstance().timer = 5;
        SoapPrefs.getInstance().save();
        service.set_timer(5);
        service.play();
        // Lets callbacks posted by play run before the service is destroyed.
        idle(Duration.ofSeconds(2));
        controller.destroy();
    }

    @Test
    public void notificationButtonTogglesPlayback() {
        main = Start.launch().get();
        // The PlayPause action is the one the test drives as the notification button.
        Intent playPause = new Intent(main, SoapService.class).setAction("PlayPause");

        // The last argument is the start id; each call passes a new one, as Android would.
        MainActivity.getSoap().onStartCommand(playPause, 0, 2);
        // Runs posted UI updates so the main screen's button has switched before it is checked.
        idle(Duration.ZERO);
        assertTrue(enginePlaying());
        assertEquals(R.drawable.notification_pause_button, notificationButton());
        assertEquals(R.drawable.pause, playPauseImage());

        MainActivity.getSoap().onStartCommand(playPause, 0, 3);
        assertTrue(engineSound().isPaused());
        assertEquals(R.drawable.notification_play_button, notificationButton());
    }

    /**
     * Launches, optionally starts playback, backs out and destroys MainActivity, then returns the
     * next service stop request, or null if there was none.
     */
    private Intent leave(boolean playing) {
        ActivityController<MainActivity> controller = Start.launch();
        main = controller.get();
        if (playing)
            click(R.id.button_play_pause);
        main.onBackPressed();
        controller.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app).getNextStoppedService();
    }

    @Test
    public void backWhilePlayingKeepsTheServiceRunning() {
        // Leaving while playing sends no stop request, and the sound keeps playing.
        assertNull(leave(true));
        assertTrue(enginePlaying());
    }

    @Test
    public void backWhilePausedStopsTheService() {
        // Leaving while paused asks for SoapService to be stopped.
        Intent stopped = leave(false);
        assertNotNull(stopped);
        assertEquals(SoapService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void soundChosenWithTimerSetPlays() {
        main = Start.launch().get();
        // Position 290 sets a 30-minute timer before the sound is chosen.
        dragTimer(290);

        click(R.id.btn_select);
        Intent list = shadowOf(main).getNextStartedActivity();
        // Delivers the result the list sends when Pink Noise is chosen.
        shadowOf(main).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("item_id", "pink_noise"));

        assertEquals("Pink Noise", text(R.id.np_sound_name));
        // A chosen sound starts playing at once, even with a timer set.
        assertTrue(enginePlaying());
    }
}
