package com.melvinia.util;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.effect.BleedTracker;
import com.melvinia.effect.ModEffects;
import com.melvinia.effect.SpellsurgeTracker;
import com.melvinia.entity.CombatFxEntity;

import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;

/**
 * Static helpers for melee hit, kill and per-tick combat effects; not instantiable.
 */
public final class MeleeEffects {

	private MeleeEffects() {
	}

	/**
	 * Applies all on-hit secondary effects (poison, wither, fire, slowness, weakness, ...)
	 * from the attacker to the target.
	 */
	public static void applyOnHitEffects(LivingEntity attacker, LivingEntity target) {
		// A dead target gets nothing, which also skips the attacker's life-on-hit and bleed steps
		// below.
		if (!target.isAlive()) {
			return;
		}
		int poisonProcs = DamageCalc.rollProcs(attacker.getAttributeValue(ModAttributes.POISON_ON_HIT));
		if (poisonProcs > 0) {
			// The amplifier is procs minus one, so a single proc gives level I.
			target.addEffect(new MobEffectInstance(
				MobEffects.POISON, CombatConstants.POISON_DURATION, poisonProcs - 1));
		}
		int witherProcs = DamageCalc.rollProcs(attacker.getAttributeValue(ModAttributes.WITHER_ON_HIT));
		if (witherProcs > 0) {
			target.addEffect(new MobEffectInstance(
				MobEffects.WITHER, CombatConstants.WITHER_DURATION, witherProcs - 1));
		}
		int slownessProcs = DamageCalc.rollProcs(attacker.getAttributeValue(ModAttributes.SLOWNESS_ON_HIT));
		if (slownessProcs > 0) {
			// Slowness stacks on the target's current level instead of replacing it.
			MobEffectInstance prev = target.getEffect(MobEffects.SLOWNESS);
			// Unlike the other effects, procs add straight onto the amplifier, capped at 5. With
			// no prior slowness, 1 proc gives amplifier 1; amplifier 4 plus 3 procs gives 5.
			int amplifier = Math.min((prev == null ? 0 : prev.getAmplifier()) + slownessProcs, CombatConstants.SLOWNESS_MAX_AMPLIFIER);
			target.addEffect(new MobEffectInstance(
				MobEffects.SLOWNESS, CombatConstants.SLOWNESS_DURATION, amplifier));
		}
		int weaknessProcs = DamageCalc.rollProcs(attacker.getAttributeValue(ModAttributes.WEAKNESS_ON_HIT));
		if (weaknessProcs > 0) {
			target.addEffect(new MobEffectInstance(
				MobEffects.WEAKNESS, CombatConstants.WEAKNESS_DURATION, weaknessProcs - 1));
		}
		// Fire on hit: each proc extends the current burn window.
		int fireProcs = DamageCalc.rollProcs(attacker.getAttributeValue(ModAttributes.FIRE_ON_HIT));
		if (fireProcs > 0) {
			// Negative remaining fire ticks count as 0, so procs never shorten a burn. 40
			// remaining ticks plus 2 procs gives 40 + 130 = 170.
			target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 0) + fireProcs * CombatConstants.FIRE_DURATION);
		}
		// Freeze on hit (see CombatConstants).
		int freezeProcs = DamageCalc.rollProcs(attacker.getAttributeValue(ModAttributes.FREEZE_ON_HIT));
		if (freezeProcs > 0) {
			CombatConstants.freeze(target, freezeProcs);
		}
		// Disorient on hit: not stackable, skipped entirely while the target is already blind.
		if (!target.hasEffect(MobEffects.BLINDNESS)) {
			double disorientChance = attacker.getAttributeValue(ModAttributes.DISORIENT_ON_HIT);
			// The stat is the proc chance, so any value of 1 or more always procs.
			if (disorientChance > CombatConstants.EPSILON
				&& ThreadLocalRandom.current().nextDouble() < disorientChance) {
				CombatConstants.applyDisorient(target, CombatConstants.disorientTicks(disorientChance));
			}
		}
		// Life on hit: flat HP change per hit (negative value damages the attacker)
		double lifeOnHit = attacker.getAttributeValue(ModAttributes.LIFE_ON_HIT);
		// Checked with abs so negative values apply too; the epsilon treats near-zero values as
		// off.
		if (Math.abs(lifeOnHit) > CombatConstants.EPSILON) {
			DamageCalc.healOrDamage(attacker, (float) lifeOnHit);
		}
		// Bleed on hit (see BleedTracker).
		double bleedOnHit = attacker.getAttributeValue(ModAttributes.BLEED_ON_HIT);
		if (bleedOnHit > CombatConstants.EPSILON) {
			BleedTracker.applyOnHit(target, attacker.getUUID(), (float) bleedOnHit, attacker.position());
		}
	}

	/** Applies effects that trigger only when a kill is secured (execute). */
	public static void applyOnExecuteEffects(LivingEntity attacker, LivingEntity target) {
		// Bloodlust: apply the Bloodlust buff for 8 s when dealing a killing blow with positive stat
		if (attacker.getAttributeValue(ModAttributes.BLOODLUST) > CombatConstants.EPSILON) {
			// 160 ticks at amplifier 0. tickBloodlustSpeed needs this effect present before it
			// grants the speed bonus.
			attacker.addEffect(new MobEffectInstance(
				ModEffects.BLOODLUST,
				160,
				0,
				false, true, true
			));
		}

		// Life on execute: flat HP change on kill (negative value damages the attacker)
		double lifeOnExecute = attacker.getAttributeValue(ModAttributes.LIFE_ON_EXECUTE);
		if (Math.abs(lifeOnExecute) > CombatConstants.EPSILON) {
			DamageCalc.healOrDamage(attacker, (float) lifeOnExecute);
		}

		// Bonus XP and Necromancy apply only to player attackers.
		if (attacker instanceof Player player) {
			double bonusXp = player.getAttributeValue(ModAttributes.BONUS_XP);
			if (Math.abs(bonusXp) > CombatConstants.EPSILON) {
				// The cast truncates toward zero: 2.9 gives 2, and 0.5 passes the check but grants
				// 0 XP and plays no sound.
				int xp = (int) bonusXp;
				player.giveExperiencePoints(xp);
				// Positive xp pick-up sound (per player, rate-limited).
				if (xp > 0 && player.level() instanceof ServerLevel sl
					&& CombatConstants.canPlayXpSound(player.getUUID())) {
					// Pitch is random in 0.8–1.2.
					sl.playSound(null, player.getX(), player.getY(), player.getZ(),
						SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 0.5f,
						0.8f + sl.getRandom().nextFloat() * 0.4f);
				}
			}

			// Necromancy: chance to raise the freshly killed mob as a minion.
			if (player.level() instanceof ServerLevel sl) {
				Necromancy.tryRaise(sl, player, target);
			}
		}
	}

	/** Identifier of the Bloodlust movement-speed modifier. */
	public static final Identifier BLOODLUST_SPEED_ID =
			Identifier.fromNamespaceAndPath("melvinia", "bloodlust_speed");

	/**
	 * Keeps the Bloodlust movement-speed modifier in sync: present while the entity has the
	 * Bloodlust buff and a positive Bloodlust stat, removed otherwise.
	 */
	public static void tickBloodlustSpeed(LivingEntity entity) {
		// Entities without a movement-speed attribute are left untouched.
		AttributeInstance moveAttr = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		if (moveAttr == null) {
			return;
		}
		AttributeInstance bloodlustAttr = entity.getAttribute(ModAttributes.BLOODLUST);
		// Entities without the Bloodlust attribute count as 0.
		double bloodlustVal = bloodlustAttr != null ? bloodlustAttr.getValue() : 0.0;
		boolean has = entity.hasEffect(ModEffects.BLOODLUST) && bloodlustVal > CombatConstants.EPSILON;
		if (has) {
			// The amount is fixed when the modifier is added. A stat change while buffed takes
			// effect only after the modifier has been removed and added again.
			if (moveAttr.getModifier(BLOODLUST_SPEED_ID) == null) {
				// A stat of 0.6 gives +0.2 on the multiplied total, so speed becomes ×1.2.
				double speedBonus = bloodlustVal / 3.0;
				// Transient, so it is not saved with the entity; this tick adds it again after
				// loading while the buff lasts.
				moveAttr.addTransientModifier(new AttributeModifier(
					BLOODLUST_SPEED_ID, speedBonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			}
		} else {
			// Runs on every tick without the buff, so the bonus also goes away once the stat drops
			// to 0.
			moveAttr.removeModifier(BLOODLUST_SPEED_ID);
		}
	}

	/** Combo stack. Max 10 stacks. */
	public static void addComboStack(LivingEntity player) {
		MobEffectInstance current = player.getEffect(ModEffects.COMBO);
		// The amplifier is stacks minus one.
		int prev = current != null
			? current.getAmplifier() + 1 : 0;
		// Each call adds a stack and restarts the 60-tick timer. At amplifier 9 the count stays at
		// 10 and only the timer refreshes.
		int stacks = Math.min(prev + 1, CombatConstants.COMBO_MAX_STACKS);
		player.addEffect(new MobEffectInstance(ModEffects.COMBO, CombatConstants.COMBO_DURATION_TICKS, stacks - 1, false, true, true));
	}

	/**
	 * Super-crit feedback: a brighter crit sound, a blood slash and a bright red
	 * particle burst on the target.
	 */
	public static void superCritFeedback(ServerLevel sl, LivingEntity player, Entity target, int tier) {
		// Played at the target's position on the attacker's sound source.
		sl.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.PLAYER_ATTACK_CRIT,
			player.getSoundSource(), 0.7f, 1.1f);
		// Only living targets get the slash and particles; other targets get just the sound.
		if (target instanceof LivingEntity living) {
			CombatFxEntity.bloodSlash(sl, living, player, tier);
			// Bright red star: red dust core + redstone-block shards + crits.
			double cx = target.getX(), cy = target.getY() + target.getBbHeight() / 2.0F, cz = target.getZ();
			sl.sendParticles(new DustParticleOptions(0xFFFF0000, 1.5f), cx, cy, cz,
				18, 0.3, 0.3, 0.3, 0.0);
			sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
					Blocks.REDSTONE_BLOCK.defaultBlockState()), cx, cy, cz,
				10, 0.25, 0.3, 0.25, 0.1);
			sl.sendParticles(ParticleTypes.CRIT, cx, cy, cz,
				12, 0.4, 0.4, 0.4, 0.25);
		}
	}

	/** Returns true when the attacker is behind the target (dot product with facing < -0.5). */
	public static boolean isAttackingFromBehind(LivingEntity attacker, LivingEntity target) {
		// Vectors are full 3D, so height differences and the target's pitch affect the result.
		// Below -0.5 means the attacker lies more than 120° from the target's facing, i.e. within
		// 60° of straight behind.
		net.minecraft.world.phys.Vec3 targetFacing = target.getViewVector(1.0f).normalize();
		net.minecraft.world.phys.Vec3 attackerDir = attacker.position().subtract(target.position()).normalize();
		// If the dot between target's facing and direction to attacker is negative,
		// the attacker is behind the target (attacker opposite to where target looks)
		return targetFacing.dot(attackerDir) < -0.5;
	}

	// ── Spellsurge ───────────────────────────────────────────────────────────

	/**
	 * Spellsurge.
	 * <p>
	 * Marking hit (target not marked): applies the SPELLSURGE indicator effect
	 * (10 s) and registers the target in {@link SpellsurgeTracker} with
	 * the current SPELLSURGE strength and the source UUID.
	 * <p>
	 * Hits while the target is still marked:
	 * <ol>
	 *   <li>Recomputes the hit's base multiplier (without critical
	 *       multipliers) and stores it on the tracker entry together with the
	 *       attacker's current crit rate, crit damage and super-crit rate.</li>
	 *   <li>Deals magic damage scaled by the Spellsurge stat and the base
	 *       multiplier, including this hit's crit / super-crit multipliers
	 *       and the backstab bonus.</li>
	 * </ol>
	 */
	public static void applySpellsurge(LivingEntity attacker, LivingEntity target,
										int effectiveDuration, boolean isCrit, int superCritTier) {
		// Without a positive Spellsurge stat, a hit neither marks nor deals surge damage.
		double spellsurgeOnHit = attacker.getAttributeValue(ModAttributes.SPELLSURGE);
		if (spellsurgeOnHit <= CombatConstants.EPSILON) {
			return;
		}
		UUID targetId = target.getUUID();
		// If the indicator effect is gone, clear the stale entry before processing
		if (SpellsurgeTracker.isActive(targetId) && !target.hasEffect(ModEffects.SPELLSURGE)) {
			SpellsurgeTracker.clear(targetId);
		}
		if (!SpellsurgeTracker.isActive(targetId)) {
			// First mark of the cycle — snapshot strength and place the indicator.
			SpellsurgeTracker.apply(targetId, attacker.getUUID(), spellsurgeOnHit, effectiveDuration);
			// Apply 10-second indicator effect
			target.addEffect(new MobEffectInstance(
				ModEffects.SPELLSURGE,
				SpellsurgeTracker.DURATION_TICKS,   // 10 second duration
				0,
				false, true, true
			));
			if (target.level() instanceof ServerLevel sl) {
				CombatFxEntity.surgeMark(sl, target);
			}
		} else {
			// Subsequent hit — refresh the bank with this hit's freshly
			// recomputed base multiplier (without crit factors).
			float baseMult = DamageCalc.computeBaseMultiplier(attacker, target);
			SpellsurgeTracker.SpellsurgeEntry entry = SpellsurgeTracker.getEntry(targetId);
			// Only the attacker that placed the mark refreshes the entry. Other attackers still
			// deal damage below but leave the entry unchanged.
			if (entry != null && entry.sourcePlayerUUID.equals(attacker.getUUID())) {
				entry.bankMultiplier = baseMult;
				// Refresh the entry's stats with the attacker's current
				// crit / crit-damage / super-crit.
				entry.critRate = attacker.getAttributeValue(ModAttributes.CRITICAL_RATE);
				entry.critDamage = attacker.getAttributeValue(ModAttributes.CRITICAL_DAMAGE);
				entry.superCritRate = attacker.getAttributeValue(ModAttributes.SUPER_CRIT);
			}
			// Then, this hit's own crit damage rolls multiplicatively on top.
			float mult = baseMult;
			if (isCrit) {
				float critDamageBonus = (float) attacker.getAttributeValue(ModAttributes.CRITICAL_DAMAGE);
				// The crit factor is 1.5 plus the bonus, never below 1: a bonus of 0.5 gives ×2.0,
				// and a bonus of -0.8 gives ×1.0.
				mult *= Math.max(1.0f, CombatConstants.BASE_CRIT_MULTIPLIER + critDamageBonus);
				if (superCritTier > 0) {
					// Super-crit multiplies only on top of a crit.
					mult *= DamageCalc.superCritFactor(superCritTier);
				}
			}
			// Damage scales linearly with the Spellsurge stat and bypasses damage immunity.
			float spellsurgeMult = (float)(spellsurgeOnHit * CombatConstants.SPELLSURGE_DAMAGE_FACTOR);
			if (spellsurgeMult > CombatConstants.EPSILON) {
				float spellsurgeDamage = spellsurgeMult * mult;
				// Backstab bonus
				double backstab = attacker.getAttributeValue(ModAttributes.BACKSTAB_DAMAGE);
				if (Math.abs(backstab) > CombatConstants.EPSILON && isAttackingFromBehind(attacker, target)) {
					// The factor is floored at 0: backstab 0.5 gives ×1.5, and backstab of -1 or
					// lower deals no damage.
					spellsurgeDamage *= (float) Math.max(0, 1.0 + backstab);
				}
				// The flag is true only while this damage is dealt. The finally block clears it
				// even if dealing throws, so later damage is not tagged as Spellsurge.
				SpellsurgeTracker.setSpellsurgeOnHit(true);
				try {
					DamageCalc.dealBypassingImmunity(target,
						target.damageSources().magic(),
						spellsurgeDamage);
				} finally {
					SpellsurgeTracker.setSpellsurgeOnHit(false);
				}
			}
		}
	}
}
