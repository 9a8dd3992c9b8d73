package com.melvinia.util;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.effect.ModEffects;
import com.melvinia.rift.RiftConstants;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.Holder;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/**
 * Shared damage-modifier math: damage multipliers, crit rolls, proc rolls and hurt helpers.
 * A missing attribute instance reads as zero, so unused attributes fall through the
 * early-outs below.
 */
public final class DamageCalc {

    private DamageCalc() {
    }

    /** Base damage multiplier for the melee swing of {@code attacker} against {@code target}. */
    public static float computeBaseMultiplier(LivingEntity attacker, LivingEntity target) {
        float mult = 1f;

        // Fury: each stack of the Fury effect adds FURY to the multiplier.
        double fury = safeGetAttribute(attacker, ModAttributes.FURY);
        if (fury > CombatConstants.EPSILON) {
            MobEffectInstance fef = attacker.getEffect(ModEffects.FURY);
            // Amplifier 2 is 3 stacks, so FURY 0.2 gives 1 + 0.2 * 3 = x1.6.
            if (fef != null) mult *= (float) (1.0 + fury * (fef.getAmplifier() + 1));
        }

        // Combo stacks scale combo-damage the same way.
        double combo = safeGetAttribute(attacker, ModAttributes.COMBO_DAMAGE);
        if (combo > CombatConstants.EPSILON) {
            MobEffectInstance cef = attacker.getEffect(ModEffects.COMBO);
            if (cef != null) mult *= (float) (1.0 + combo * (cef.getAmplifier() + 1));
        }

        // Wrath: +100 % damage.
        if (attacker.hasEffect(ModEffects.WRATH)) mult *= RiftConstants.BEAM_WRATH_DAMAGE_MULTIPLIER;

        // Bloodlust: while the effect is active, adds the attribute's bonus.
        if (attacker.hasEffect(ModEffects.BLOODLUST)) {
            double bl = safeGetAttribute(attacker, ModAttributes.BLOODLUST);
            // A negative bloodlust value is ignored rather than reducing damage.
            if (bl > CombatConstants.EPSILON) mult *= (float) (1.0 + bl);
        }

        // Low HP weakness (negative) / conversion (positive): scales with missing HP percentage.
        double lowHp = safeGetAttribute(attacker, ModAttributes.LOW_HP_DAMAGE);
        if (Math.abs(lowHp) > CombatConstants.EPSILON) {
            float maxHp = attacker.getMaxHealth();
            // Guards against division by zero.
            if (maxHp <= 0f) maxHp = 1f;
            float missingPct = (maxHp - attacker.getHealth()) / maxHp;
            // Max HP 20 at 5 health is 0.75 missing, so LOW_HP_DAMAGE 0.4 gives x1.3, and -2 gives
            // max(0, -0.5) = x0.
            mult *= (float) Math.max(0.0, 1.0 + lowHp * missingPct);
        }

        // Execution: damage bonus while target is below 50% HP.
        if (target != null) {
            double execute = safeGetAttribute(attacker, ModAttributes.EXECUTION_DAMAGE);
            if (Math.abs(execute) > CombatConstants.EPSILON) {
                float tMax = target.getMaxHealth();
                if (tMax <= 0f) tMax = 1f;
                // Strictly below half: a target at exactly 50% gets no bonus.
                if (target.getHealth() / tMax < CombatConstants.EXECUTION_THRESHOLD) mult *= (float) Math.max(0.0, 1.0 + execute);
            }
        }

        return mult;
    }

    /** Multiplier for per-type damage bonuses (undead / arthropod / aquatic / illager / airborne). */
    public static float typeBonusMultiplier(LivingEntity attacker, LivingEntity target) {
        float mult = 1f;
        // Bonuses multiply, so a target in several tags takes each one in turn.
        if (target.is(EntityTypeTags.UNDEAD)) {
            mult *= clampedBonus(safeGetAttribute(attacker, ModAttributes.UNDEAD_DAMAGE));
        }
        if (target.is(EntityTypeTags.ARTHROPOD)) {
            mult *= clampedBonus(safeGetAttribute(attacker, ModAttributes.ARTHROPOD_DAMAGE));
        }
        if (target.is(EntityTypeTags.AQUATIC)) {
            mult *= clampedBonus(safeGetAttribute(attacker, ModAttributes.AQUATIC_DAMAGE));
        }
        if (target.is(EntityTypeTags.ILLAGER)) {
            mult *= clampedBonus(safeGetAttribute(attacker, ModAttributes.ILLAGER_DAMAGE));
        }
        // Airborne: target not grounded and not in water.
        if (!target.onGround() && !target.isInWater()) {
            mult *= clampedBonus(safeGetAttribute(attacker, ModAttributes.AIRBORNE_DAMAGE));
        }
        return mult;
    }

    /** {@code max(0, 1 + v)}, exact 1f at v == 0. */
    private static float clampedBonus(double v) {
        // -1.5 gives 0, not a negative factor. The threshold keeps zero an exact x1.
        return Math.abs(v) > CombatConstants.EPSILON ? Math.max(0f, 1f + (float) v) : 1f;
    }

    /** Rolls a crit for {@code attacker}; returns the crit multiplier, or 1f when it lands no crit. */
    public static float rollCritMultiplier(LivingEntity attacker) {
        return rollCritMultiplierFromSnapshot(
                safeGetAttribute(attacker, ModAttributes.CRITICAL_RATE),
                safeGetAttribute(attacker, ModAttributes.CRITICAL_DAMAGE),
                safeGetAttribute(attacker, ModAttributes.SUPER_CRIT));
    }

    /** Hurts {@code target} with its damage cooldown cleared for the call. */
    public static void dealBypassingImmunity(LivingEntity target, DamageSource source, float amount) {
        runBypassingImmunity(target, () -> target.hurt(source, amount));
    }

    /**
     * Runs {@code strike} with the target's damage cooldown cleared, so a hurt call inside it
     * is not blocked by an earlier hit. The cooldown and {@code hurtTime} are put back afterwards.
     */
    public static void runBypassingImmunity(LivingEntity target, Runnable strike) {
        // Both values are put back, so a bypass hit leaves the target's earlier immunity and hurt
        // timer as they were.
        int keepHurt = target.hurtTime;
        int keepCooldown = target.damageCooldownTime;
        target.damageCooldownTime = 0;
        try {
            strike.run();
        } finally {
            target.damageCooldownTime = keepCooldown;
            target.hurtTime = keepHurt;
        }
    }

    /** Positive amounts heal the entity, negative amounts deal generic damage to it. */
    public static void healOrDamage(LivingEntity entity, float amount) {
        // Near-zero amounts do nothing.
        if (Math.abs(amount) < CombatConstants.EPSILON) return;
        if (amount > 0f) {
            entity.heal(amount);
        } else {
            entity.hurt(entity.damageSources().generic(), -amount);
        }
    }

    /**
     * Crit roll from attribute values rather than a live entity. Identical roll order to
     * {@link #rollCritMultiplier}.
     */
    public static float rollCritMultiplierFromSnapshot(double rate, double critMult, double superCritChance) {
        // The negated form also returns 1 for a NaN rate.
        if (!(rate > CombatConstants.EPSILON)) return 1f;
        if (ThreadLocalRandom.current().nextDouble() >= rate) return 1f;
        // Super crits are only rolled once a crit has landed.
        return Math.max(1f, CombatConstants.BASE_CRIT_MULTIPLIER + (float) critMult)
                * superCritFactor(rollSuperCritProcs(superCritChance));
    }

    /** SUPER_CRIT value to a proc count; see {@link #rollProcs}. */
    public static int rollSuperCritProcs(double chance) {
        return rollProcs(chance);
    }

    /**
     * Rolls procs for an attribute value: each whole unit is one proc and the fractional
     * remainder is a chance at one more. Rolling stops at the first miss; a zero or negative
     * value rolls nothing.
     */
    public static int rollProcs(double value) {
        int procs = 0;
        for (double p = value; p > CombatConstants.EPSILON; p -= 1.0) {
            // Each step rolls min(p, 1). For 2.5, two rolls at 1.0 always pass, then one roll at
            // 0.5. A value of 1.0 gives exactly one proc.
            if (ThreadLocalRandom.current().nextDouble() >= Math.min(p, 1.0)) break;
            procs++;
        }
        return procs;
    }

    /** Super-crit multiplier: 0 procs is x1.0, each proc adds 1.0. */
    public static float superCritFactor(int procs) {
        // 3 procs give x4.
        return procs > 0 ? 1f + procs * 1.0f : 1f;
    }

    static double safeGetAttribute(LivingEntity entity, Holder<Attribute> attr) {
        AttributeInstance inst = entity.getAttribute(attr);
        // A missing instance reads as 0.0, which every caller's threshold treats as unused.
        return inst != null ? inst.getValue() : 0.0;
    }
}
