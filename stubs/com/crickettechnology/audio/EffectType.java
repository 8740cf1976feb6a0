// Stand-in for the native audio engine's effect kinds.
package com.crickettechnology.audio;

public enum EffectType {
    BIQUAD_FILTER
}
