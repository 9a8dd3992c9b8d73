package com.melvinia.effect;

import com.melvinia.entity.CombatFxEntity;
import com.melvinia.util.CombatConstants;
import com.melvinia.util.DamageCalc;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Harmful marker effect applied to entities with accumulated Spellsurge damage.
 * Renders particles while the timer is active.
 *
 * Detonates in two cases:
 *   - amount-trigger: cumulative damage bank >= entity health
 *   - time-trigger:   the effect is about to expire with damage banked
 */
public class SpellsurgeEffect extends MobEffect {

    public SpellsurgeEffect() {
        super(MobEffectCategory.HARMFUL, 0xAA00FF);
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Every early return except the amount-trigger detonation gives true, which keeps the effect running.
        if (entity.level().isClientSide()) return true;
        UUID id = entity.getUUID();
        if (!SpellsurgeTracker.isActive(id)) return true;
        SpellsurgeTracker.SpellsurgeEntry entry = SpellsurgeTracker.getEntry(id);
        if (entry == null) return true;

        // Detonate once the bank covers the remaining health.
        if (entry.damageBank >= entity.getHealth() && entry.damageBank > CombatConstants.EPSILON) {
            detonate(entity, entry);
            // Returning false removes the effect now that the bank is spent.
            return false;
        }

        // Timer expiring: check for remainingTicks<=1 (about to expire).
        // shouldApplyEffectTickThisTick ensures applyEffectTick is called
        // every tick, so we can catch this before duration hits 0.
        MobEffectInstance inst = entity.getEffect(ModEffects.SPELLSURGE);
        if (inst != null && inst.getDuration() <= 1) {
            if (entry.damageBank > CombatConstants.EPSILON) {
                detonate(entity, entry);
            } else {
                // An empty bank just drops the tracker entry so it doesn't outlive the effect.
                SpellsurgeTracker.clear(id);
            }
            return true;
        }

        // Particles while timer still running
        if (entity.level() instanceof ServerLevel sl) {
            // Fill saturates at a bank of 20. Bank 10 gives fill 0.5, count 3 and size 1.15.
            float fill = Math.min(entry.damageBank / 20f, 1f);
            int count = 1 + (int)(fill * 4);
            float size = 0.8f + fill * 0.7f;
            // Every fourth entity tick, about five bursts per second.
            if (entity.tickCount % 4 == 0) {
                int color = ARGB.colorFromFloat(1f, 0.67f, 0f, 1f);
                sl.sendParticles(new DustParticleOptions(color, size),
                    entity.getX(),
                    entity.getY() + entity.getBbHeight() / 2.0,
                    entity.getZ(),
                    count, 0.3, 0.4, 0.3, 0.01);
            }
        }

        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        // Run applyEffectTick every game tick so we can catch duration<=1
        // BEFORE vanilla removes the effect.
        return true;
    }

    /**
     * Deals the whole bank in one hit, then clears the tracker entry; a near-zero bank only
     * clears.
     */
    private void detonate(LivingEntity entity, SpellsurgeTracker.SpellsurgeEntry entry) {
        if (entity.level().isClientSide()) return;
        if (!(entity.level() instanceof ServerLevel sl)) return;

        float bank = entry.damageBank;
        if (bank <= CombatConstants.EPSILON) {
            SpellsurgeTracker.clear(entity.getUUID());
            return;
        }

        // Flag the detonation while the banked damage is dealt.
        SpellsurgeTracker.setDetonating(true);
        // The finally resets the flag even if dealing damage throws, so later hits aren't counted
        // as part of this detonation.
        try {
            DamageCalc.dealBypassingImmunity(entity, entity.damageSources().magic(), bank);
        } finally {
            SpellsurgeTracker.setDetonating(false);
        }

        CombatFxEntity.surgeBurst(sl, entity);
        sl.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
            (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1f, 1.4f);

        // Clear the entry. After an amount-trigger detonation applyEffectTick returns false, which
        // ends the effect; a time-trigger detonation runs on its last tick.
        SpellsurgeTracker.clear(entity.getUUID());
    }
}
