/*
 * Defines a beneficial mob effect whose tick hook never fires, so it does nothing on its own each
 * tick.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Wrath: beneficial marker effect with no per-tick behaviour.
 */
public class WrathEffect extends MobEffect {

    public WrathEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFF3333);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Returning false for every duration and amplifier skips the per-tick effect callback
        // entirely.
        return false;
    }
}
