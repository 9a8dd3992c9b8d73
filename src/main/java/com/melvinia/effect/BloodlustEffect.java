/*
 * A beneficial red mob effect that does no per-tick work of its own.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BloodlustEffect extends MobEffect {

    public BloodlustEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xC81E1E); // red
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Returning false stops applyEffectTick from ever running.
        return false;
    }
}
