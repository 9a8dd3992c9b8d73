package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Stat Steal: beneficial status shown while the wearer holds stolen stats. It runs no per-tick
 * logic; {@link StatStealTracker} applies and removes it.
 */
public class StatStealEffect extends MobEffect {

    /**
     * StatStealTracker puts the stack count minus one in the amplifier, so 10 stacks show as
     * amplifier 9.
     */
    public StatStealEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x9B30FF);
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int tickCount, int amplifier) {
        return false; // never runs applyEffectTick: no per-tick damage, no logic
    }
}
