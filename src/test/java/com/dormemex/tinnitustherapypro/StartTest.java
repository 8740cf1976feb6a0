/*
 * One Robolectric test for a first launch with no saved state. It checks that White Noise is
 * loaded but paused, that the timer reads Continuous Play, and that the service's notification
 * already names the sound.
 */
package com.dormemex.tinnitustherapypro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dormemex.soap.SoapPrefs;
import com.dormemex.soap.SoapService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void newProcess() {
        Start.newProcess();
    }

    @Test
    public void firstRunShowsFirstSoundPausedWithNotification() {
        MainActivity main = Start.launch().get();

        assertEquals("White Noise", ((TextView) main.findViewById(R.id.np_sound_name)).getText().toString());
        assertEquals("Continuous Play", ((TextView) main.findViewById(R.id.id_time)).getText().toString());
        ImageButton playPause = main.findViewById(R.id.button_play_pause);
        // Paused shows in two places: the button carries the play image, and SoapPrefs says not
        // playing.
        assertEquals(R.drawable.play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        assertFalse(SoapPrefs.getInstance().is_playing);

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification before anything plays, titled with the loaded sound.
        Notification notification = shadowOf(manager).getNotification(SoapService.NOTIFICATION_ID);
        assertEquals("White Noise", shadowOf(notification).getContentTitle().toString());
    }
}
