// Stand-in for the native audio engine's start-up settings.
package com.crickettechnology.audio;

public class Config {
    public boolean NativeDebug;
}
