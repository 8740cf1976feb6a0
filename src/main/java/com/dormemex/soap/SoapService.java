/*
 * A bound and foreground Android service that passes playback, volume, timer and equalizer calls
 * on to the Soap object it obtains in onCreate, and keeps a media-style notification with one
 * play/pause action. Because soap is null until onCreate runs, every forwarding method depends on
 * the service having been created first. onStartCommand handles the "PlayPause" action sent back
 * by the notification's own PendingIntent, creates the channel on Android 8+, and calls
 * startForeground with a notification rebuilt from the saved SoapPrefs. The loaded flag holds the
 * result of the last load call and is cleared by destroy.
 */
package com.dormemex.soap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.dormemex.tinnitustherapypro.MainActivity;
import com.dormemex.tinnitustherapypro.sound.Sounds;
import com.dormemex.trace.T;
import com.dormemex.whiteLite.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class SoapService extends Service {
    private static final String LOG_TAG = "ForegroundService";
    public static final String CHANNEL_ID = "DormeMex SC";

    /**
     * Clients in the same process cast the IBinder returned by onBind to this type and call
     * getService to reach this instance directly.
     */
    public class LocalBinder extends Binder {
        public SoapService getService() {
            return SoapService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Starts false, takes the boolean returned by soap.load, and goes back to false in destroy.
     */
    private boolean loaded;

    /**
     * Stays null until onCreate assigns it, and every forwarding method below dereferences it.
     */
    private Soap soap = null;

    public SoapService() {
        T.v();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void load(String filename,boolean autoplay) {
        loaded = soap.load(filename,autoplay);
    }

    public void destroy() {
        soap.destroy();
        loaded = false;
    }

    public boolean is_loaded() {
        return loaded;
    }

    /**
     * Resumes before playing, while pause does the reverse and pauses before suspending.
     */
    public void play() {
        resume();
        soap.play();
    }

    public void pause() {
        soap.pause();
        suspend();
    }

    public void suspend() {
        soap.suspend();
    }

    public void resume() {
        soap.resume();
    }

    public void stop() {
        soap.stop();
    }

    public void status() {
        soap.status();
    }

    public void set_volume(float new_volume) {
        soap.set_volume(new_volume);
    }

    public void set_timer(int minutes) {
        soap.set_timer(minutes);
    }

    public String[] eq_get_filter_freq_str() {
        return soap.eq_get_filter_freq_str();
    }

    public void eq_set_freq(int index,float value) {
        soap.eq_set_freq(index,value);
    }

    public void eq_set_gain(int index,float value) {
        soap.eq_set_gain(index,value);
    }

    public void eq_set_q(int index,float value) {
        soap.eq_set_q(index,value);
    }

    public float position() {
        return soap.position();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        T.v();

        // The Soap object is initialised with this service as its context and then resumed, before
        // any client can call into it.
        soap = Soap.getInstance();
        soap.init(this);
        resume();

    }

    @Override
    public void onDestroy() {
        T.v();

        // Suspends before shutdown, the reverse of the init-then-resume order in onCreate.
        suspend();
        soap.shutdown();

        super.onDestroy();

    }

    public static final int NOTIFICATION_ID = 101;

    /**
     * Restores SoapPrefs on every call, so the title, cover and play/pause icon follow the last
     * saved sound and is_playing flag. Callers outside the service use it to re-post the
     * notification under NOTIFICATION_ID.
     */
    public Notification createFGNotification() {
        T.v();

        SoapPrefs prefs = SoapPrefs.getInstance();
        prefs.init(this);
        prefs.restore();

        // Get Sound info
        Sounds.Sound sound = Sounds.ITEM_MAP.get(prefs.sound);
        // Only the last path segment is kept and looked up at the asset root, for example
        // "covers/rain.png" becomes "rain.png".
        String cover_name = new File(sound.cover).getName();
        AssetManager manager = getAssets();

        // Get Cover Bitmap
        Bitmap cover = null;
        // If the asset can't be opened, cover stays null and is passed to setLargeIcon as is.
        try (InputStream in = manager.open(cover_name))
        {
            cover = ((BitmapDrawable) Drawable.createFromStream(in, null)).getBitmap();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Get play/pause button state and config
        int play_pause_id = (prefs.is_playing)
                ? R.drawable.notification_pause_button
                : R.drawable.notification_play_button;

        // Tapping the notification body opens MainActivity.
        Intent mainActIntent = new Intent(this, MainActivity.class);
        PendingIntent mainActPendingIntent = PendingIntent.getActivity(this, 0, mainActIntent, 0);

        //  Creates PlayPause button in notification
        Intent playPauseIntent = new Intent(this, SoapService.class);
        // The action string must match the one compared in handleIncomingActions, and because the
        // intent targets this service, the tap arrives through onStartCommand.
        playPauseIntent.setAction("PlayPause");
        PendingIntent notificationPendingIntent = PendingIntent.getService(this,0,
                playPauseIntent, 0);
        NotificationCompat.Action playPauseAction = new NotificationCompat.Action.Builder(
                play_pause_id, "PlayPause", notificationPendingIntent).build();

        // setShowActionsInCompactView(0) refers to the play/pause action, the only action added.
        return new NotificationCompat.Builder(this.getApplicationContext(),
                SoapService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(this, R.color.appColor))
                .setColorized(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0))
                .addAction(playPauseAction)
                .setContentTitle(sound.name)
                .setContentText(sound.description)
                .setContentIntent(mainActPendingIntent)
                .setLargeIcon(cover)
                .build();
    }

    /**
     * Decides the toggle from the saved is_playing flag, not from soap, and ignores the tap when
     * no sound has been saved. Actions other than "PlayPause" fall through with no effect.
     */
    private void handleIncomingActions(Intent intent) {
        SoapPrefs prefs = SoapPrefs.getInstance();
        prefs.init(this);
        prefs.restore();

        T.v("Action Received: " + intent.getAction());

        // Check to see if there is any currently playing sound
        if (prefs.sound == null) {
            return;
        }

        if (intent.getAction().equals("PlayPause")) {
                if (!prefs.is_playing) {
                    play();
                } else {
                    pause();
                }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        T.v();

        // Start requests without an action skip dispatch and only refresh the channel and
        // notification.
        if (intent.getAction() != null) {
            handleIncomingActions(intent);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create Foreground Channel for Android 8+
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Channels exist only from API 26, and on older versions NotificationCompat ignores
            // the channel ID given to the builder.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Notification",
                    importance);
            mChannel.setDescription("Channel description");
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // The fixed NOTIFICATION_ID lets BundleDetailActivity replace this notification through
        // NotificationManager.notify.
        startForeground(NOTIFICATION_ID, createFGNotification());

        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed until a new start request arrives.
        return Service.START_NOT_STICKY;
    }
}
