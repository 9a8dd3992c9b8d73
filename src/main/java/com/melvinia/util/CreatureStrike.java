package com.melvinia.util;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.effect.BlightTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.effect.PlagueTracker;
import com.melvinia.effect.StatStealTracker;
import com.melvinia.effect.WhirlwindTracker;
import com.melvinia.entity.CombatFxEntity;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Applies the mod's combat attributes to non-player melee swings. {@link #outgoing} boosts the
 * damage (armor penetration, backstab, multipliers, crits); {@link #afterHit} runs after the
 * swing lands and applies crit feedback, on-hit procs, double hits and Reckoning. Extra strikes
 * run behind {@link #EXTRA} so they do not proc again.
 */
public final class CreatureStrike {

    private CreatureStrike() {
    }

    /** Per-swing data handed from {@link #outgoing} to {@link #afterHit}. */
    private record Swing(DamageSource source,
                         LivingEntity attacker,
                         float damage,
                         boolean crit,
                         int superCritProcs,
                         float healthBefore) {
        // healthBefore lets afterHit tell that this swing is the one that killed the target.
    }

    /**
     * Holds the swing that outgoing boosted on this thread until afterHit takes it. A swing that
     * never reaches afterHit stays here until the next outgoing overwrites it.
     */
    private static final ThreadLocal<Swing> CURRENT = new ThreadLocal<>();

    /** Set while extra strikes run, so their hits do not trigger further procs. */
    private static final ThreadLocal<Boolean> EXTRA =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Set while {@link #alreadyRaised} runs its action; swings made meanwhile are not boosted. */
    private static final ThreadLocal<Boolean> RAISED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Runs {@code action} with swings excluded from this class; restores the previous state afterwards. */
    public static void alreadyRaised(Runnable action) {
        // Restores the previous value rather than false, so a nested call does not clear an outer
        // call's flag too early.
        boolean prev = RAISED.get();
        RAISED.set(Boolean.TRUE);
        try {
            action.run();
        } finally {
            RAISED.set(prev);
        }
    }

    /**
     * Returns the attacker if this is a direct melee swing by a non-player living entity,
     * otherwise {@code null}.
     */
    private static LivingEntity meleeAttacker(DamageSource source) {
        if (!(source.getEntity() instanceof LivingEntity attacker)) return null;
        if (attacker instanceof Player) return null;
        // only hits the attacker delivered itself, not through a projectile or other entity
        if (source.getDirectEntity() != attacker) return null;
        if (!source.is(DamageTypes.MOB_ATTACK) && !source.is(DamageTypes.MOB_ATTACK_NO_AGGRO)) {
            return null;
        }
        // Hits made while a counter resolves keep their base damage.
        if (CombatReentry.isResolvingCounter()) return null;
        if (RAISED.get()) return null;
        return attacker;
    }

    /**
     * Applies the attacker's armor penetration, backstab and damage multipliers, rolls a crit,
     * and returns the boosted damage the hit will deal instead of {@code baseDamage}.
     * {@code self} is the entity taking the hit.
     */
    public static float outgoing(LivingEntity self, DamageSource source, float baseDamage) {
        LivingEntity attacker = meleeAttacker(source);
        if (attacker == null) return baseDamage;
        float dmg = baseDamage;

        // Armor penetration: bypass a slice of the target's armor rating before reductions.
        double armorPen = DamageCalc.safeGetAttribute(attacker, ModAttributes.ARMOR_PENETRATION);
        // The threshold lets zero or near-zero values skip the bonus. For example, armor 10 with
        // penetration 0.5 adds 10 * 0.5 * 0.4 = 2 flat damage. It is added before the multipliers
        // below, so they scale it too.
        if (armorPen > CombatConstants.EPSILON) {
            dmg += (float) (self.getArmorValue() * armorPen * CombatConstants.ARMOR_PEN_COEFFICIENT);
        }

        // Backstab: a bonus when striking from behind.
        double backstab = DamageCalc.safeGetAttribute(attacker, ModAttributes.BACKSTAB_DAMAGE);
        if (Math.abs(backstab) > CombatConstants.EPSILON && MeleeEffects.isAttackingFromBehind(attacker, self)) {
            // A negative backstab reduces damage, floored at zero: -0.25 gives x0.75, and -1.5
            // gives x0.
            dmg *= Math.max(0f, 1f + (float) backstab);
        }

        dmg *= DamageCalc.computeBaseMultiplier(attacker, self);
        dmg *= DamageCalc.typeBonusMultiplier(attacker, self);

        boolean crit = false;
        int superCritProcs = 0;
        double critRate = DamageCalc.safeGetAttribute(attacker, ModAttributes.CRITICAL_RATE);
        // A rate of 1 or more always crits, because nextDouble is below 1.
        if (critRate > CombatConstants.EPSILON && ThreadLocalRandom.current().nextDouble() < critRate) {
            crit = true;
            // The crit factor is 1.5 + CRITICAL_DAMAGE and never below 1. CRITICAL_DAMAGE 0.5
            // gives x2.0, and -1 gives x1.0, so a crit never lowers damage.
            dmg *= Math.max(1f, CombatConstants.BASE_CRIT_MULTIPLIER + (float) DamageCalc.safeGetAttribute(attacker, ModAttributes.CRITICAL_DAMAGE));
            double stk = DamageCalc.safeGetAttribute(attacker, ModAttributes.SUPER_CRIT);
            if (stk > CombatConstants.EPSILON) {
                superCritProcs = DamageCalc.rollSuperCritProcs(stk);
                // Super crits stack on top of the crit: 2 procs give x3.
                if (superCritProcs > 0) dmg *= DamageCalc.superCritFactor(superCritProcs);
            }
        }

        // Health is read before the damage lands, so afterHit can tell whether this swing was the
        // killing one.
        CURRENT.set(new Swing(source, attacker, dmg, crit, superCritProcs, self.getHealth()));
        return dmg;
    }

    /**
     * Runs after a confirmed melee hit: crit feedback, on-hit effects, on-execute effects,
     * double hits and Reckoning strikes.
     */
    public static void afterHit(LivingEntity self, DamageSource source) {
        Swing swing = CURRENT.get();
        // Compares identity, so a leftover swing from a different damage source is never applied
        // to this hit.
        if (swing == null || swing.source() != source) return; // not our boosted swing
        // Cleared before any work, so this swing cannot be handled twice.
        CURRENT.remove();

        LivingEntity attacker = swing.attacker();
        if (!(self.level() instanceof ServerLevel sl)) return;

        if (swing.crit()) {
            // Crit particles on the target, sent to it and every player tracking it.
            sl.getChunkSource().sendToTrackingPlayersAndSelf(self, new ClientboundAnimatePacket(self, 1));
            sl.playSound(null, self.getX(), self.getY(), self.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, attacker.getSoundSource(), 1f, 1f);
            if (swing.superCritProcs() > 0) {
                MeleeEffects.superCritFeedback(sl, attacker, self, swing.superCritProcs());
            }
        }

        if (!Allies.isAllyOf(attacker, self)) {
            // ── On-hit effects (same proc logic as the player, scaled by the attacker's own stats) ──
            MeleeEffects.applyOnHitEffects(attacker, self);

            // Whirlwind and chain lightning fire only from the main swing. Blight, plague, stat
            // steal, combo and spellsurge below still run on extra strikes.
            if (!EXTRA.get()) {
                for (int i = DamageCalc.rollProcs(DamageCalc.safeGetAttribute(attacker, ModAttributes.WHIRLWIND)); i > 0; i--) {
                    WhirlwindTracker.start(attacker);
                }
                int chainProcs = DamageCalc.rollProcs(
                        DamageCalc.safeGetAttribute(attacker, ModAttributes.CHAIN_LIGHTNING));
                for (int i = 0; i < chainProcs; i++) ChainLightning.arc(sl, attacker, self, swing.damage());
            }

            int blightProcs = DamageCalc.rollProcs(DamageCalc.safeGetAttribute(attacker, ModAttributes.BLIGHT));
            if (blightProcs > 0) {
                // Pool damage scales with procs: a 6-damage swing with 2 procs gives 12.
                BlightTracker.spawn(sl, attacker, self.position(), swing.damage() * blightProcs);
            }

            int plagueProcs = DamageCalc.rollProcs(DamageCalc.safeGetAttribute(attacker, ModAttributes.PLAGUE));
            if (plagueProcs > 0) {
                PlagueTracker.infect(sl, attacker, self, swing.damage() * plagueProcs);
            }

            // stat-steal debuff
            StatStealTracker.steal(sl, attacker, self);

            if (DamageCalc.safeGetAttribute(attacker, ModAttributes.COMBO_DAMAGE) > CombatConstants.EPSILON) {
                MeleeEffects.addComboStack(attacker);
            }

            MeleeEffects.applySpellsurge(attacker, self, attacker.tickCount, swing.crit(), swing.superCritProcs());
        }

        // ── On-execute effects when the hit killed the target ──
        if (swing.healthBefore() > 0.0F && !self.isAlive()) MeleeEffects.applyOnExecuteEffects(attacker, self);

        // On-execute above still runs for extra strikes and allied targets. Double hits and
        // Reckoning do not.
        if (EXTRA.get() || !self.isAlive() || Allies.isAllyOf(attacker, self)) return;

        // Double hit: extra strikes after the main swing, visualised as slashes.
        // Strict no-op at double_hit 0: no floor(0.0) count, no nextFloat fraction rolled.
        double dd = DamageCalc.safeGetAttribute(attacker, ModAttributes.DOUBLE_HIT);
        if (dd > CombatConstants.EPSILON) {
            // The whole part gives guaranteed strikes and the fraction gives a chance at one more:
            // 2.3 means 2 strikes plus a 30% chance of a third.
            int strikes = (int) dd;
            float frac = (float) (dd - strikes);
            if (frac > CombatConstants.EPSILON && ThreadLocalRandom.current().nextFloat() < frac) strikes++;
            // This is a one-element array so the lambda can count slashes 0, 1, 2 and so on.
            final int[] slash = {0};
            extraStrikes(attacker, self, strikes, () -> CombatFxEntity.slash(sl, self, attacker, slash[0]++));
        }

        // Reckoning: consumed for one extra strike per stack.
        if (self.isAlive()) {
            MobEffectInstance reck = attacker.getEffect(ModEffects.RECKONING);
            if (reck != null) {
                // Amplifier 0 is one stack.
                int rstacks = reck.getAmplifier() + 1;
                // Removed before striking, so all stacks are spent even if the target dies partway
                // through.
                attacker.removeEffect(ModEffects.RECKONING);
                CombatFxEntity.impact(sl, self, rstacks, attacker.getYRot());
                // Three or more stacks use the heavy sound. Pitch drops 0.07 per stack: 1 stack
                // gives 1.03, 3 stacks give 0.89.
                sl.playSound(null, self.getX(), self.getY(), self.getZ(),
                        rstacks >= 3 ? SoundEvents.MACE_SMASH_GROUND_HEAVY : SoundEvents.MACE_SMASH_GROUND,
                        attacker.getSoundSource(), 1f, 1.1f - 0.07f * rstacks);
                // This can follow the double hit because extraStrikes reset EXTRA, and it only
                // runs if the target survived those strikes.
                extraStrikes(attacker, self, rstacks, () -> { });
            }
        }
    }

    /**
     * Makes {@code attacker} strike {@code target} up to {@code n} more times while it lives,
     * with {@link #EXTRA} set so the strikes do not proc again. The target's damage cooldown is
     * cleared before each strike; {@code beforeHit} runs each round.
     */
    private static void extraStrikes(LivingEntity attacker, LivingEntity target, int n, Runnable beforeHit) {
        // Refuses to nest, so extra strikes never start more extra strikes.
        if (n <= 0 || EXTRA.get() || !target.isAlive()) return;
        // Only Mob attackers can strike again; other living attackers get no extra hits.
        if (!(attacker instanceof Mob mob)) return;
        EXTRA.set(Boolean.TRUE);
        int done = 0;
        try {
            while (done < n && target.isAlive()) {
                // Cleared each round so the previous strike's invulnerability does not swallow
                // this one. Unlike runBypassingImmunity, it is not restored.
                target.damageCooldownTime = 0;
                beforeHit.run();
                if (mob.level() instanceof ServerLevel level) {
                    mob.doHurtTarget(level, target);
                }
                // Counts the round even when no strike was made, so the loop always ends after n
                // rounds.
                done++;
            }
        } finally {
            // Setting false is enough, because entry at the top requires EXTRA to be false.
            EXTRA.set(Boolean.FALSE);
        }
    }
}
