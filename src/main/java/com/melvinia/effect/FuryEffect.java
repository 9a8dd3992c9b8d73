/*
 * A beneficial mob effect that never runs per-tick logic.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class FuryEffect extends MobEffect {

    public FuryEffect() {
        // The second argument is the effect's colour as packed RGB.
        super(MobEffectCategory.BENEFICIAL, 0xFF4500);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // False for any duration or amplifier skips applyEffectTick.
        return false;
    }
}
