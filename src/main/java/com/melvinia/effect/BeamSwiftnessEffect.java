/*
 * Beneficial effect with no tick behaviour: shouldApplyEffectTickThisTick returns false, so
 * applyEffectTick is never invoked for it.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class BeamSwiftnessEffect extends MobEffect {
    public BeamSwiftnessEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFFF33);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int tick, int amplifier) {
        return false;
    }
}
