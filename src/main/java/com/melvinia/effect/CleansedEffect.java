/*
 * A beneficial pale-blue mob effect that does no per-tick work of its own.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class CleansedEffect extends MobEffect {

    public CleansedEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xBFEFFF); // pale blue
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Returning false means applyEffectTick is never invoked for this effect.
        return false;
    }
}
