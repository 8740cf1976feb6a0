// Stand-in for the native audio engine's entry point (not served by any registry): it keeps the
// context that sounds are opened from; there is no output device here to pump, suspend or resume.
package com.crickettechnology.audio;

import android.content.Context;

public final class Ck {
    static Context context;

    private Ck() {
    }

    /**
     * The config, NativeDebug included, is ignored.
     */
    public static void init(Context context, Config config) {
        Ck.context = context.getApplicationContext();
    }

    public static void update() {
    }

    public static void suspend() {
    }

    public static void resume() {
    }
}
