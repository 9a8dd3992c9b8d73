/*
 * A beneficial coloured mob effect that does no work per tick.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Marker effect for the Reckoning ability.
 */
public class ReckoningEffect extends MobEffect {

    public ReckoningEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB01030);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // False for every duration and amplifier, so applyEffectTick never runs and the effect
        // adds no per-tick behaviour.
        return false;
    }
}
