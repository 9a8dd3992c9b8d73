/*
 * Computes the damage an arrow deals on impact and then applies the effects that follow the hit.
 * applyDamageAndCrit folds a stored percentage bonus into the base damage once and records a
 * pre-crit value and a restore flag on the access object. It then scales a working value by
 * shooter and target attributes, rolls a crit from rates stored on the arrow, writes the result
 * onto the arrow and may arc chain lightning. restoreDamageAfterHit writes the recorded value
 * back, so the two calls bracket a hit. applyPostHitEffects runs on the server and applies status
 * procs and spellsurge, then the once-per-arrow specials, then rewards when the hit killed the
 * target.
 */
package com.melvinia.util;

import com.melvinia.access.ProjectileAttributeAccess;
import com.melvinia.attribute.ModAttributes;
import com.melvinia.effect.BleedTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.effect.SpellsurgeTracker;
import com.melvinia.entity.CombatFxEntity;
import com.melvinia.rift.RiftConstants;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.util.ARGB;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ExplosionDamageCalculator;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Shared projectile-hit logic for arrows. Two entry points:
 * - applyDamageAndCrit: full crit/multiplier pipeline
 * - applyPostHitEffects: elemental procs, specials, lifesteal, XP, necromancy
 */
public final class ProjectileHitHelper {

    /**
     * Only static methods are offered, so the class cannot be instantiated.
     */
    private ProjectileHitHelper() {}

    // ── Damage + Crit (arrows) ───────────────────────────────────────────────

    /**
     * Applies the stored damage bonus (once), armor penetration, conditional
     * multipliers (low HP/execution/fury/wrath/type bonuses), and rolls crit.
     * Sets the final damage on the arrow and flags needsDamageRestore.
     * Returns the pre-crit damage on crit, or -1 if no crit.
     */
    public static double applyDamageAndCrit(AbstractArrow arrow, ProjectileAttributeAccess access,
                                             Entity target, Entity shooter) {
        // The damage-applied flag makes the stored bonus fold in once per arrow, so repeat calls
        // do not compound it. Example: base 6 with bonus 0.25 becomes 7.5; a bonus below -1 gives
        // a negative value, which the Math.max clamps to 0.
        if (!access.melvinia$isDamageApplied()) {
            access.melvinia$setDamageApplied(true);
            double baseDamage = access.melvinia$getBaseDamage();
            double bonus = access.melvinia$getStoredArrowDamageBonus();
            if (Math.abs(bonus) > CombatConstants.EPSILON) baseDamage += baseDamage * bonus;
            arrow.setBaseDamage(Math.max(0, baseDamage));
        }
        // This recorded value is what restoreDamageAfterHit writes back. It excludes the armor
        // penetration, attribute multipliers and crit applied below.
        double preCritDamage = access.melvinia$getBaseDamage();
        access.melvinia$setPreCritDamage(preCritDamage);
        // The flag is set on every call, crit or not, so the restore step always has something to
        // undo after the hit.
        access.melvinia$setNeedsDamageRestore(true);

        double critDamage = preCritDamage;

        // The attribute scaling needs a living target and a living shooter; otherwise critDamage
        // stays at the pre-crit value.
        if (target instanceof LivingEntity living && shooter instanceof LivingEntity shooterLiving) {
            // Armor Penetration
            double armorPen = shooterLiving.getAttributeValue(ModAttributes.ARMOR_PENETRATION);
            if (armorPen > CombatConstants.EPSILON) {
                // Armor penetration adds a flat term rather than a multiplier: armor 10 with
                // penetration 0.5 adds 5 times ARMOR_PEN_COEFFICIENT.
                critDamage += living.getArmorValue() * armorPen * CombatConstants.ARMOR_PEN_COEFFICIENT;
            }

            // Low HP Damage
            double lowHpDmg = shooterLiving.getAttributeValue(ModAttributes.LOW_HP_DAMAGE);
            if (Math.abs(lowHpDmg) > CombatConstants.EPSILON) {
                float maxHp = shooterLiving.getMaxHealth();
                // A zero max health is replaced by 1 so the ratio below never divides by zero.
                if (maxHp <= 0) maxHp = 1;
                // Example: max 20 and health 5 give a missing ratio of 0.75; with lowHpDmg 0.4 the
                // damage is multiplied by 1.3. A negative stat can drive the factor down, but it
                // is floored at 0.
                double missingRatio = (maxHp - shooterLiving.getHealth()) / maxHp;
                critDamage *= Math.max(0.0, 1.0 + lowHpDmg * missingRatio);
            }

            // Execution Damage (target below 50% HP)
            double execDmg = shooterLiving.getAttributeValue(ModAttributes.EXECUTION_DAMAGE);
            if (Math.abs(execDmg) > CombatConstants.EPSILON) {
                float targetMaxHp = living.getMaxHealth();
                if (targetMaxHp <= 0) targetMaxHp = 1;
                // The target's health fraction is tested, not the shooter's. At 6 of 20 health
                // (0.3) the bonus applies if 0.3 is under EXECUTION_THRESHOLD; the multiplier is 1
                // + execDmg, floored at 0.
                if (living.getHealth() / targetMaxHp < CombatConstants.EXECUTION_THRESHOLD) {
                    critDamage *= Math.max(0.0, 1.0 + execDmg);
                }
            }

            // Fury — per level bonus (attacker scaling)
            double fury = shooterLiving.getAttributeValue(ModAttributes.FURY);
            if (fury > CombatConstants.EPSILON) {
                MobEffectInstance st = shooterLiving.getEffect(ModEffects.FURY);
                // The attribute alone does nothing; the FURY effect must be active. Example: fury
                // 0.1 at amplifier 2 gives a factor of 1 + 0.1 × 3 = 1.3.
                if (st != null) critDamage *= 1.0 + fury * (st.getAmplifier() + 1);
            }

            // Wrath — attacker bonus
            if (shooterLiving.hasEffect(ModEffects.WRATH)) {
                // Wrath uses a fixed constant multiplier that is not scaled by any attribute.
                critDamage *= RiftConstants.BEAM_WRATH_DAMAGE_MULTIPLIER;
            }

            // Type-based bonuses
            critDamage = applyTypeBonuses(shooterLiving, living, critDamage);
        }

        // Crit roll (rates snapshotted at fire time)
        float critMultiplier = DamageCalc.rollCritMultiplierFromSnapshot(
            access.melvinia$getStoredCritRate(),
            access.melvinia$getStoredCritDamage(),
            access.melvinia$getStoredSuperCritRate());

        // A multiplier of 1 or less counts as no crit. Example: critDamage 10 with a roll of 1.5
        // gives a hit of 15.
        double hitDamage = critMultiplier > 1.0f ? critDamage * critMultiplier : critDamage;
        // This overwrites the base damage for the hit itself; a negative result is clamped to 0.
        arrow.setBaseDamage(Math.max(0, hitDamage));

        // Chain Lightning: each proc arcs from the target, scaled by arrow speed
        // and the final hit damage.
        if (target instanceof LivingEntity livingTarget && shooter instanceof LivingEntity shooterLivingCL
                && arrow.level() instanceof ServerLevel serverLevelCL) {
            // The attribute value is turned into a count of procs, and each proc is one arc.
            int chainCount = DamageCalc.rollProcs(
                shooterLivingCL.getAttributeValue(ModAttributes.CHAIN_LIGHTNING));
            if (chainCount > 0) {
                // Every arc gets the same base, which is the arrow speed times the final hit
                // damage. Example: a speed of 3 blocks per tick and a hit of 15 give 45 per arc.
                float chainBase = (float) (arrow.getDeltaMovement().length() * hitDamage);
                for (int i = 0; i < chainCount; i++) {
                    ChainLightning.arc(serverLevelCL, shooterLivingCL, livingTarget, chainBase);
                }
            }
        }

        // Crit visual feedback (server-side, on hit) for big crits.
        if (critMultiplier > 1.0f) {
            // Effects appear only above a 2.5× crit. The sound plays for any target, but the slash
            // and particles need a living one.
            if (critMultiplier > 2.5f && target != null && arrow.level() instanceof ServerLevel critLevel) {
                if (target instanceof LivingEntity critTarget) {
                    // When there is no shooter, the arrow itself is credited for the slash.
                    Entity slashCredit = shooter != null ? shooter : arrow;
                    CombatFxEntity.bloodSlash(critLevel, critTarget, slashCredit, 1);
                    // The particles burst at the target's vertical midpoint.
                    double cy = target.getY() + target.getBbHeight() / 2.0;
                    critLevel.sendParticles(new DustParticleOptions(ARGB.colorFromFloat(1.0f, 1.0f, 0.0f, 0.0f), 1.5f),
                        target.getX(), cy, target.getZ(), 18, 0.3, 0.3, 0.3, 0.0);
                    critLevel.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.REDSTONE_BLOCK.defaultBlockState()),
                        target.getX(), cy, target.getZ(), 10, 0.25, 0.3, 0.25, 0.1);
                    critLevel.sendParticles(ParticleTypes.CRIT,
                        target.getX(), cy, target.getZ(), 12, 0.4, 0.4, 0.4, 0.25);
                }
                critLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                    SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.7f, 1.1f);
            }
            // The value returned includes armor penetration and the attribute multipliers but not
            // the crit multiplier, so it can differ from the preCritDamage stored above.
            return critDamage; // Pre-crit damage
        }

        // -1 marks the no-crit case.
        return -1; // No crit
    }

    /**
     * Apply type-specific damage bonuses (undead, arthropod, aquatic, illager, airborne).
     */
    private static double applyTypeBonuses(LivingEntity shooter, LivingEntity target, double damage) {
        // Each matching category multiplies independently, so the bonuses compound. Example: an
        // airborne undead target with undead 0.2 and airborne 0.5 gets 1.2 × 1.5 = 1.8. Each
        // factor is floored at 0.
        if (target.is(EntityTypeTags.UNDEAD)) {
            double undeadDmg = shooter.getAttributeValue(ModAttributes.UNDEAD_DAMAGE);
            if (Math.abs(undeadDmg) > CombatConstants.EPSILON) damage *= Math.max(0.0, 1.0 + undeadDmg);
        }
        if (target.is(EntityTypeTags.ARTHROPOD)) {
            double arthDmg = shooter.getAttributeValue(ModAttributes.ARTHROPOD_DAMAGE);
            if (Math.abs(arthDmg) > CombatConstants.EPSILON) damage *= Math.max(0.0, 1.0 + arthDmg);
        }
        if (target.is(EntityTypeTags.AQUATIC)) {
            double aqDmg = shooter.getAttributeValue(ModAttributes.AQUATIC_DAMAGE);
            if (Math.abs(aqDmg) > CombatConstants.EPSILON) damage *= Math.max(0.0, 1.0 + aqDmg);
        }
        if (target.is(EntityTypeTags.ILLAGER)) {
            double illDmg = shooter.getAttributeValue(ModAttributes.ILLAGER_DAMAGE);
            if (Math.abs(illDmg) > CombatConstants.EPSILON) damage *= Math.max(0.0, 1.0 + illDmg);
        }
        // Airborne means neither on the ground nor in water. Example: a target swimming in water
        // is skipped even though it is not on the ground.
        if (!target.onGround() && !target.isInWater()) {
            double airDmg = shooter.getAttributeValue(ModAttributes.AIRBORNE_DAMAGE);
            if (Math.abs(airDmg) > CombatConstants.EPSILON) damage *= Math.max(0.0, 1.0 + airDmg);
        }
        return damage;
    }

    /** Restore the pre-crit damage on the arrow if it was overridden for the hit. */
    public static void restoreDamageAfterHit(AbstractArrow arrow, ProjectileAttributeAccess access) {
        // The flag is cleared after restoring, so a second call changes nothing.
        if (access.melvinia$isNeedsDamageRestore()) {
            arrow.setBaseDamage(access.melvinia$getPreCritDamage());
            access.melvinia$setNeedsDamageRestore(false);
        }
    }

    // ── Post-hit effects ──────────────────────────────────────────────────

    /**
     * Apply all post-hit effects: elemental procs, specials (explosive/lightning/gravity),
     * lifesteal, XP, necromancy. The specials are flagged so they apply only once.
     */
    public static void applyPostHitEffects(AbstractArrow arrow, ProjectileAttributeAccess access,
                                            Entity target, Entity shooter) {
        // Both checks keep client instances and non-server levels from running any effects.
        if (arrow.level().isClientSide()) return;

        // A missing or removed target skips everything, including the kill rewards.
        if (target == null || target.isRemoved()) {
            return;
        }
        if (!(arrow.level() instanceof ServerLevel serverLevel)) return;

        // The status procs need a living, alive, vulnerable target. The specials below still run
        // for dead or non-living targets.
        if (target instanceof LivingEntity livingTarget && livingTarget.isAlive() && !livingTarget.isInvulnerable()) {
            applyOnHitEffects(access, livingTarget, shooter);
        }

        // Special arrow effects (explosive, lightning, gravity-pull)
        if (!access.melvinia$isSpecialEffectsApplied()) {
            // The flag is set before any roll, so the specials are attempted at most once per
            // arrow even when nothing procs.
            access.melvinia$setSpecialEffectsApplied(true);
            // Every special is centred on where the arrow is at the moment of this call.
            Vec3 impactPos = arrow.position();

            if (access.melvinia$getStoredExplosiveChance() > CombatConstants.EPSILON) {
                // Explosion power is 2 plus one per extra proc: 1 proc gives 2 and 3 procs give 4.
                int explosives = DamageCalc.rollProcs(access.melvinia$getStoredExplosiveChance());
                if (explosives > 0) {
                    // A wild shooter's explosion spares its allies: no damage, no knockback.
                    ExplosionDamageCalculator explosionCalc = null;
                    // Only wild shooters get a custom calculator; other shooters use the default
                    // explosion.
                    if (shooter instanceof LivingEntity livingShooter
                            && Allies.isWild(livingShooter)) {
                        LivingEntity wildShooter = livingShooter; // effectively-final for the override
                        explosionCalc = new ExplosionDamageCalculator() {
                            @Override public boolean shouldDamageEntity(
                                    Explosion explosion, Entity victim) {
                                // Victims the shooter's effects spare take no damage from the
                                // blast.
                                return !Allies.effectSpares(wildShooter, victim);
                            }
                            @Override public float getKnockbackMultiplier(Entity victim) {
                                // Spared victims get zero knockback; everyone else gets the
                                // default.
                                return Allies.effectSpares(wildShooter, victim) ? 0f : super.getKnockbackMultiplier(victim);
                            }
                        };
                    }
                    // An effectively final copy lets the lambdas capture the calculator.
                    final var calc = explosionCalc;
                    // Both variants pass no source entity, set no fire and use
                    // ExplosionInteraction.NONE, so no blocks are broken.
                    Runnable explode = calc == null
                        ? () -> serverLevel.explode(null, impactPos.x, impactPos.y, impactPos.z,
                            2.0f + (explosives - 1),
                            false, Level.ExplosionInteraction.NONE)
                        : () -> serverLevel.explode(null,
                            Explosion.getDefaultDamageSource(serverLevel, null), calc,
                            impactPos.x, impactPos.y, impactPos.z,
                            2.0f + (explosives - 1),
                            false, Level.ExplosionInteraction.NONE);
                    // A living target has the explosion run through
                    // DamageCalc.runBypassingImmunity with that target; any other target just runs
                    // it.
                    if (target instanceof LivingEntity livingExplosionTarget) {
                        DamageCalc.runBypassingImmunity(livingExplosionTarget, explode);
                    } else {
                        explode.run();
                    }
                }
            }

            // Lightning proc — the victim takes the bolt damage directly,
            // bypassing invulnerability
            if (access.melvinia$getStoredLightningChance() > CombatConstants.EPSILON) {
                int strikes = DamageCalc.rollProcs(access.melvinia$getStoredLightningChance());
                if (strikes > 0) {
                    for (int i = 0; i < strikes; i++) {
                        // Each strike spawns its own bolt at the impact point.
                        summonLightning(serverLevel, impactPos, shooter);
                    }
                    if (target instanceof LivingEntity lightningVictim) {
                        // The direct damage is 5 per strike: 2 strikes deal 10.
                        DamageCalc.dealBypassingImmunity(lightningVictim,
                                serverLevel.damageSources().lightningBolt(),
                                5.0f * strikes);
                    }
                }
            }

            if (access.melvinia$getStoredGravityChance() > CombatConstants.EPSILON) {
                // No positive check is needed here, because a count of 0 means the loop runs no
                // times.
                int gravities = DamageCalc.rollProcs(access.melvinia$getStoredGravityChance());
                for (int i = 0; i < gravities; i++) {
                    applyGravityPull(serverLevel, impactPos, shooter);
                }
            }
        }

        // Lifesteal on kill
        if (target instanceof LivingEntity lt && !lt.isAlive() && shooter instanceof LivingEntity shooterLiving) {
            // A kill is detected by the target no longer being alive after the procs above. The
            // heal is signed and goes to healOrDamage as is.
            double killHeal = shooterLiving.getAttributeValue(ModAttributes.LIFE_ON_EXECUTE);
            if (Math.abs(killHeal) > CombatConstants.EPSILON) DamageCalc.healOrDamage(shooterLiving, (float) killHeal);
        }

        // Bonus XP on kill
        if (target instanceof LivingEntity ltxp && !ltxp.isAlive() && shooter instanceof Player player) {
            double bonusXp = player.getAttributeValue(ModAttributes.BONUS_XP);
            if (Math.abs(bonusXp) > CombatConstants.EPSILON) {
                // The cast truncates toward zero: 2.9 gives 2 points. A negative value is still
                // passed on, but the sound needs a positive amount.
                int xpAmount = (int) bonusXp;
                player.giveExperiencePoints(xpAmount);
                if (xpAmount > 0 && player.level() instanceof ServerLevel serverLevelXP) {
                    // Rate-limit the orb sound so many kills at once don't stack it
                    if (CombatConstants.canPlayXpSound(player.getUUID())) {
                        // The pitch varies randomly between 0.8 and 1.2.
                        serverLevelXP.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f,
                            0.8f + serverLevelXP.getRandom().nextFloat() * 0.4f);
                    }
                }
            }
            // Necromancy: chance to raise the killed target
            if (ltxp.level() instanceof ServerLevel deathLevel) {
                // A raise is attempted only for player shooters and only inside this kill branch.
                Necromancy.tryRaise(deathLevel, player, ltxp);
            }
        }
    }

    /**
     * Apply on-hit effects from pre-resolved stored modifiers: fire, poison,
     * wither, slowness, weakness, freeze, bleed, disorient, lifesteal, and the
     * spellsurge proc (mark / detonation). The stored owner UUID identifies
     * the spellsurge source.
     */
    private static void applyOnHitEffects(ProjectileAttributeAccess access, LivingEntity target, Entity shooter) {
        // This guard repeats the caller's alive check for safety on direct calls.
        if (!target.isAlive()) return;

        int fire = DamageCalc.rollProcs(access.melvinia$getStoredFireChance());
        // Math.max drops any negative remainder, so the added duration is not shortened. Each proc
        // adds one FIRE_DURATION.
        if (fire > 0) target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 0)
            + fire * CombatConstants.FIRE_DURATION);

        int poison = DamageCalc.rollProcs(access.melvinia$getStoredPoisonChance());
        // The amplifier is the proc count minus one: 1 proc gives amplifier 0 and 3 procs give
        // amplifier 2.
        if (poison > 0) target.addEffect(new MobEffectInstance(MobEffects.POISON, CombatConstants.POISON_DURATION, poison - 1));

        int wither = DamageCalc.rollProcs(access.melvinia$getStoredWitherChance());
        if (wither > 0) target.addEffect(new MobEffectInstance(MobEffects.WITHER, CombatConstants.WITHER_DURATION, wither - 1));

        int slow = DamageCalc.rollProcs(access.melvinia$getStoredSlownessChance());
        if (slow > 0) {
            MobEffectInstance st = target.getEffect(MobEffects.SLOWNESS);
            // Slowness stacks on any existing amplifier, and its first proc starts at 1 rather
            // than 0. Example: no slowness with 1 proc gives amplifier 1; an existing amplifier of
            // 1 with 2 procs gives 3. Both are capped at SLOWNESS_MAX_AMPLIFIER.
            int newAmp = Math.min((st != null ? st.getAmplifier() : 0) + slow, CombatConstants.SLOWNESS_MAX_AMPLIFIER);
            target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, CombatConstants.SLOWNESS_DURATION, newAmp));
        }

        int weakness = DamageCalc.rollProcs(access.melvinia$getStoredWeaknessChance());
        if (weakness > 0) target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, CombatConstants.WEAKNESS_DURATION, weakness - 1));

        int freeze = DamageCalc.rollProcs(access.melvinia$getStoredFreezeChance());
        // The proc count is passed to CombatConstants.freeze as is.
        if (freeze > 0) CombatConstants.freeze(target, freeze);

        // Bleed: needs a shooter, whose UUID and position go to the tracker.
        double bleedOnHit = access.melvinia$getStoredBleedOnHit();
        // Without a shooter there is no UUID or position to record, so bleed is skipped.
        if (bleedOnHit > CombatConstants.EPSILON && shooter != null) {
            BleedTracker.applyOnHit(target, shooter.getUUID(), (float) bleedOnHit, shooter.position());
        }

        double disorient = access.melvinia$getStoredDisorientChance();
        // This is a single roll against the chance itself, not a proc count. It is skipped for
        // already blinded targets, and the duration comes from the chance.
        if (disorient > CombatConstants.EPSILON
                && !target.hasEffect(MobEffects.BLINDNESS)
                && ThreadLocalRandom.current().nextDouble() < disorient) {
            CombatConstants.applyDisorient(target, CombatConstants.disorientTicks(disorient));
        }

        // Lifesteal
        double lifeSteal = access.melvinia$getStoredLifeOnHit();
        // The value is signed and needs a living shooter.
        if (Math.abs(lifeSteal) > CombatConstants.EPSILON && shooter instanceof LivingEntity shooterLiving)
            DamageCalc.healOrDamage(shooterLiving, (float) lifeSteal);

        // Spellsurge proc — mark the target if unmarked; otherwise detonate for
        // 2x the stat, scaled by the shooter's multiplier and a crit roll.
        double spellsurgeStat = access.melvinia$getStoredSpellsurge();
        UUID storedSpellsurgeSource = access.melvinia$getStoredOwnerUUID();
        // Spellsurge needs both a positive stat and a stored owner UUID.
        if (spellsurgeStat > CombatConstants.EPSILON && storedSpellsurgeSource != null) {
            UUID targetId = target.getUUID();
            // A tracker entry without the matching effect is stale; clear it first.
            if (SpellsurgeTracker.isActive(targetId) && !target.hasEffect(ModEffects.SPELLSURGE)) {
                SpellsurgeTracker.clear(targetId);
            }
            // An unmarked target only gets the mark; a hit on a marked target detonates instead.
            if (!SpellsurgeTracker.isActive(targetId)) {
                // Apply new — not stacking
                SpellsurgeTracker.apply(targetId,
                    storedSpellsurgeSource,
                    spellsurgeStat, target.tickCount);
                // The effect lasts as long as the tracker entry, at amplifier 0 with the
                // visibility flags set.
                target.addEffect(new MobEffectInstance(ModEffects.SPELLSURGE,
                    SpellsurgeTracker.DURATION_TICKS, 0, false, true, true));
                if (target.level() instanceof ServerLevel serverLevel) {
                    CombatFxEntity.surgeMark(serverLevel, target);
                }
            } else {
                // Surge detonation: 2 * spellsurge
                float rawHit = (float)(spellsurgeStat * CombatConstants.SPELLSURGE_DAMAGE_FACTOR);
                // The guard skips a detonation whose scaled damage is negligible.
                if (rawHit > CombatConstants.EPSILON) {
                    // With no living shooter, the bank multiplier and total multiplier both stay
                    // at 1, so only the raw value is dealt.
                    float bank = 1f;
                    float multiplier = 1f;
                    if (shooter instanceof LivingEntity livingShooterForSpellsurge) {
                        bank = DamageCalc.computeBaseMultiplier(livingShooterForSpellsurge, target);
                        // Example: rawHit 8 with a bank of 1.5 and a crit roll of 2 gives a
                        // surgeTotal of 24.
                        multiplier = bank * DamageCalc.rollCritMultiplierFromSnapshot(
                            access.melvinia$getStoredCritRate(),
                            access.melvinia$getStoredCritDamage(),
                            access.melvinia$getStoredSuperCritRate());
                    }
                    float surgeTotal = rawHit * multiplier;
                    SpellsurgeTracker.SpellsurgeEntry entry = SpellsurgeTracker.getEntry(targetId);
                    // The snapshot is refreshed only when the mark came from the same source.
                    if (entry != null && storedSpellsurgeSource.equals(entry.sourcePlayerUUID)) {
                        // Refresh the entry's snapshot from this hit
                        entry.bankMultiplier = bank;
                        entry.critRate = access.melvinia$getStoredCritRate();
                        entry.critDamage = access.melvinia$getStoredCritDamage();
                        entry.superCritRate = access.melvinia$getStoredSuperCritRate();
                    }
                    // The flag brackets only this damage call, and the finally block clears it
                    // even if the call throws.
                    SpellsurgeTracker.setSpellsurgeOnHit(true);
                    try {
                        DamageCalc.dealBypassingImmunity(target, target.damageSources().magic(), surgeTotal);
                    } finally {
                        SpellsurgeTracker.setSpellsurgeOnHit(false);
                    }
                }
            }
        }
    }

    /**
     * Spawn a lightning bolt at a position, credited to a player shooter.
     * Wild shooters get a visual-only bolt.
     */
    private static void summonLightning(ServerLevel serverLevel, Vec3 pos, Entity shooter) {
        // create may return null, in which case no bolt is spawned.
        LightningBolt lightning = EntityTypes.LIGHTNING_BOLT.create(serverLevel, EntitySpawnReason.TRIGGERED);
        if (lightning != null) {
            lightning.snapTo(pos.x, pos.y, pos.z);
            // Only a server player is set as the bolt's cause.
            if (shooter instanceof ServerPlayer serverPlayer) lightning.setCause(serverPlayer);
            if (shooter instanceof LivingEntity livingShooter
                    && Allies.isWild(livingShooter)) {
                // A wild shooter's bolt is visual only. The direct strike damage in
                // applyPostHitEffects is dealt whether or not the bolt is visual.
                lightning.setVisualOnly(true);
            }
            serverLevel.addFreshEntity(lightning);
        }
    }

    /**
     * Pull nearby entities toward impact point (gravity-pull special effect).
     */
    private static void applyGravityPull(ServerLevel serverLevel, Vec3 center, Entity owner) {
        // Pull reach is in blocks and strength is in velocity units added at the centre.
        double pullRadius = 5.0;
        double pullStrength = 2.0;
        // Never pull the shooter itself, nor anyone the shooter's effects spare.
        UUID ownerUUID = owner != null ? owner.getUUID() : null;

        AABB aabb = new AABB(
            center.x - pullRadius, center.y - pullRadius, center.z - pullRadius,
            center.x + pullRadius, center.y + pullRadius, center.z + pullRadius
        );

        // The filter excludes the owner and anyone spared, and tests true distance because the box
        // is a cube. Entities within 0.5 blocks are dropped, which keeps the direction normalize
        // away from a near-zero vector.
        List<LivingEntity> nearby = serverLevel.getEntitiesOfClass(LivingEntity.class, aabb,
            e -> !(ownerUUID != null && e.getUUID().equals(ownerUUID))
                && !(owner instanceof LivingEntity le0 && Allies.effectSpares(le0, e))
                && e.position().distanceTo(center) > 0.5
                && e.position().distanceTo(center) <= pullRadius);

        for (LivingEntity entity : nearby) {
            Vec3 entityPos = entity.position();
            Vec3 pullDir = center.subtract(entityPos).normalize();
            double distance = entityPos.distanceTo(center);
            // The pull falls off linearly with distance. At 2 blocks the scale is 0.6, so the pull
            // is 1.2; at 5 blocks it is 0.
            double strengthScale = 1.0 - (distance / pullRadius);
            Vec3 pull = pullDir.scale(pullStrength * strengthScale);
            // The pull is added to the current velocity instead of replacing it.
            entity.setDeltaMovement(entity.getDeltaMovement().add(pull));
            entity.syncVelocity = true;
        }
    }
}
