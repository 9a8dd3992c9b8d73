/*
 * A beneficial mob effect that never runs per-tick logic.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class ComboEffect extends MobEffect {

    public ComboEffect() {
        // The second argument is the effect's colour as packed RGB.
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // False for any duration or amplifier, so applyEffectTick is always skipped.
        return false;
    }
}
