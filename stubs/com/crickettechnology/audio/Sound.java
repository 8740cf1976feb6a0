// Stand-in for a native audio engine stream sound: it opens its asset, keeps its playing, paused,
// volume, loop and bus state, and counts its play position from the time it has played. Nothing is
// decoded and nothing is heard.
package com.crickettechnology.audio;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

public class Sound {
    private boolean playing;
    private boolean paused;
    private boolean destroyed;
    private float volume = 1.0f;
    private int loopCount;
    private EffectBus bus;
    private long playedMs;
    private long runningSince = -1;

    private Sound() {
    }

    /** Opens the asset at path; null when it cannot be opened. */
    public static Sound newStreamSound(String path) {
        try (InputStream in = Ck.context.getAssets().open(path)) {
            return new Sound();
        } catch (IOException e) {
            return null;
        }
    }

    public boolean isReady() {
        return !destroyed;
    }

    public void play() {
        playing = true;
        startClock();
    }

    public void stop() {
        stopClock();
        playing = false;
        playedMs = 0;
    }

    public void destroy() {
        stop();
        destroyed = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPaused(boolean paused) {
        stopClock();
        this.paused = paused;
        startClock();
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * A sound never reaches its end here: isPlaying stays true and this keeps growing until stop,
     * whatever the loop count.
     */
    public float getPlayPositionMs() {
        long now = runningSince < 0 ? 0 : SystemClock.uptimeMillis() - runningSince;
        return playedMs + now;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public void setEffectBus(EffectBus bus) {
        this.bus = bus;
    }

    private void startClock() {
        if (playing && !paused && runningSince < 0)
            runningSince = SystemClock.uptimeMillis();
    }

    private void stopClock() {
        if (runningSince >= 0)
            playedMs += SystemClock.uptimeMillis() - runningSince;
        runningSince = -1;
    }
}
