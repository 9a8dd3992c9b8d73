/*
 * Harmful effect that turns BleedTracker state into damage and particles. Polled every tick, it
 * advances the target's counter. On each due pulse it deals all stored bleed damage as magic
 * damage and shows a heavy drip; otherwise it shows a light drip every 8 ticks.
 */
package com.melvinia.effect;

import com.melvinia.util.DamageCalc;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;

public class BleedEffect extends MobEffect {
    public BleedEffect() {
        super(MobEffectCategory.HARMFUL, 0x8B0000);
    }

    @Override
    public boolean applyEffectTick(ServerLevel serverLevel, LivingEntity entity, int amplifier) {
        if (!entity.level().isClientSide()) {
            // tickAndCheck advances the counter, so it must run once per tick; it returns true on
            // every 40th call.
            if (BleedTracker.tickAndCheck(entity.getUUID())) {
                float totalDamage = BleedTracker.getTotalBleedDamage(entity.getUUID(), entity.level());
                if (totalDamage > 0) {
                    DamageCalc.dealBypassingImmunity(entity, entity.damageSources().magic(), totalDamage);
                    BleedTracker.drip(entity, true);
                }
            } else if (entity.tickCount % 8 == 0) {
                // A slow ambient trickle when the wound isn't being ticked right now
                BleedTracker.drip(entity, false);
            }
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int tick, int amplifier) {
        return true;
    }
}
