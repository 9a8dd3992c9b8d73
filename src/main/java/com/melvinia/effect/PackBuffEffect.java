/*
 * A beneficial coloured mob effect; unlike the others here it keeps MobEffect's default tick
 * schedule.
 */
package com.melvinia.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public class PackBuffEffect extends MobEffect {

    public PackBuffEffect() {
        super(MobEffectCategory.BENEFICIAL, 0x00FF00);
    }
}
