// Stand-in for the native audio engine's effect bus: one global bus holding the effects added to it.
package com.crickettechnology.audio;

import java.util.ArrayList;
import java.util.List;

public class EffectBus {
    private static final EffectBus GLOBAL = new EffectBus();
    private final List<Effect> effects = new ArrayList<>();

    public static EffectBus getGlobalEffectBus() {
        return GLOBAL;
    }

    public void addEffect(Effect effect) {
        effects.add(effect);
    }
}
