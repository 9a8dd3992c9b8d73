package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * Marker effect for the Grimoire's stat buffs.
 */
public class GrimoireBuffEffect extends MobEffect {

    /**
     * This class carries no attribute modifiers itself; it only has a category and colour.
     */
    public GrimoireBuffEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xB22CD6); // purple
    }

    /** Never ticked. */
    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
