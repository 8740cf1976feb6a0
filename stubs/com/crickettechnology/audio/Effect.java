// Stand-in for a native audio engine effect: it keeps the parameters it is given, by index.
package com.crickettechnology.audio;

import java.util.HashMap;
import java.util.Map;

public class Effect {
    private final Map<Integer, Float> params = new HashMap<>();

    /**
     * The type is ignored.
     */
    public static Effect newEffect(EffectType type) {
        return new Effect();
    }

    public void setParam(int index, float value) {
        params.put(index, value);
    }
}
