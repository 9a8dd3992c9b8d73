package com.melvinia.entity.minion;

import com.melvinia.util.Allies;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Small shared toolkit for minions. Keeps each minion entity focused on its
 * own behaviour (what to target, what it looks like) while this class owns
 * all of the mechanics that are identical across them - lifespan handling,
 * save-data plumbing, spawn-time power scaling and the "don't hit your owner's
 * allies" rule.
 */
public final class MinionHelper {
	private MinionHelper() {
	}

	/** NBT key for the owner's UUID. */
	private static final String OWNER_KEY = "MinionOwner";

	/** NBT key for the remaining lifespan, in ticks. */
	private static final String LIFE_KEY = "MinionLifeTicks";

	/** Stable modifier id for the max-health / damage power boost. */
	private static final Identifier MINION_AMP_MODIFIER = Identifier.fromNamespaceAndPath("melvinia",
			"minion_amp");

	/** Stable modifier id for the movement-speed bonus. */
	private static final Identifier MINION_SPEED_MODIFIER = Identifier.fromNamespaceAndPath("melvinia",
			"minion_speed");

	/** Squared distance within which a minion will auto-acquire targets (16 blocks). */
	private static final double AUTO_ACQUIRE_RANGE_SQ = 256.0;

	// --- NBT -------------------------------------------------------------

	/** Writes the owner UUID and remaining lifespan into the entity's NBT. */
	public static void writeMinionData(ValueOutput output, @Nullable UUID owner, int lifeTicks) {
		// With no owner the key is left out entirely, so readOwner returns null on load.
		if (owner != null)
			output.store(OWNER_KEY, UUIDUtil.CODEC, owner);
		output.putInt(LIFE_KEY, lifeTicks);
	}

	/** Reads the owner UUID back out of the entity's NBT (null if absent). */
	@Nullable
	public static UUID readOwner(ValueInput input) {
		return input.read(OWNER_KEY, UUIDUtil.CODEC).orElse(null);
	}

	/** Reads the remaining lifespan, falling back to the entity's current value. */
	public static int readLifeTicks(ValueInput input, int current) {
		// A save without the key keeps the field's initial value, e.g. 20 * 60 = 1200 ticks for
		// the shipped minions.
		return input.getIntOr(LIFE_KEY, current);
	}

	// --- Lifespan --------------------------------------------------------

	/**
	 * Ticks the minion's lifespan down by one: despawns it with a poof when the
	 * time runs out, and keeps its name tag counting down every second.
	 *
	 * @return the new remaining lifespan (so the caller can store it).
	 */
	public static int lifespanTick(Mob mob, int lifeTicks) {
		int remaining = lifeTicks - 1;
		// A count of 1 or less despawns on this tick. Returning 0 keeps the caller's stored value
		// from going negative.
		if (remaining <= 0) {
			poofAndDiscard(mob);
			return 0;
		}
		// The name is rebuilt only on whole-second boundaries, or when there is no name yet (just
		// spawned or just loaded), not on every tick.
		if (remaining % 20 == 0 || !mob.hasCustomName()) {
			// Rounds up, so the tag never shows 0s while the minion is alive: 1199 -> 60, 1180 ->
			// 59, 1 -> 1.
			int secondsLeft = (remaining + 19) / 20;
			// Elemental minions get their element colour + label; the others keep
			// the classic aqua seconds timer.
			ChatFormatting colour;
			MutableComponent prefix;
			if (mob instanceof com.melvinia.entity.minion.ElementalEntity elemental) {
				String label;
				// Element values other than 1-4, including 0, all show as Fire.
				switch (elemental.getElement()) {
					case ElementalEntity.ELEMENT_FROST -> {
						label = "Frost ";
						colour = ChatFormatting.AQUA;
					}
					case ElementalEntity.ELEMENT_LIGHTNING -> {
						label = "Storm ";
						colour = ChatFormatting.YELLOW;
					}
					case ElementalEntity.ELEMENT_EARTH -> {
						label = "Earth ";
						colour = ChatFormatting.GRAY;
					}
					case ElementalEntity.ELEMENT_AIR -> {
						label = "Air ";
						colour = ChatFormatting.WHITE;
					}
					default -> {
						label = "Fire ";
						colour = ChatFormatting.GOLD;
					}
				}
				prefix = Component.literal(label).append(mob.getType().getDescription());
			} else {
				prefix = Component.empty().append(mob.getType().getDescription());
				colour = ChatFormatting.AQUA;
			}
			// The colour applies to the whole name, the timer included.
			mob.setCustomName(prefix.append(Component.literal(" \u00b7 " + secondsLeft + "s")).withStyle(colour));
			mob.setCustomNameVisible(true);
		}
		return remaining;
	}

	/** Discards an entity, leaving a puff of particles but no items. */
	public static void poofAndDiscard(Entity entity) {
		// Particles are only sent from the server; the discard happens on either side.
		if (entity.level() instanceof ServerLevel server) {
			server.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY(0.5), entity.getZ(), 8, 0.3, 0.3, 0.3,
					0.02);
		}
		entity.discard();
	}

	// --- Targeting & friendly fire ---------------------------------------

	/**
	 * Whether a minion may auto-acquire this potential target: not itself, within
	 * a sane range, and not an ally of its owner.
	 */
	public static boolean canAutoAcquire(Mob mob, @Nullable LivingEntity owner, LivingEntity target) {
		if (target == mob)
			return false;
		// Compares squared distances, so no square root is needed: 16 * 16 = 256.
		if (target.distanceToSqr(mob) > AUTO_ACQUIRE_RANGE_SQ)
			return false;
		// With no resolved owner, anything in range may be acquired.
		return owner == null || !Allies.isAllyOf(owner, target);
	}

	/** Whether the minion should refuse to attack this entity (it is an ally). */
	public static boolean refusesTarget(@Nullable LivingEntity owner, LivingEntity target) {
		return owner != null && Allies.isAllyOf(owner, target);
	}

	/** Whether the minion should refuse to take damage from this source. */
	public static boolean refusesDamageFrom(@Nullable LivingEntity owner, DamageSource source) {
		// Sources with no causing entity always get through.
		return owner != null && source.getEntity() != null && Allies.isAllyOf(owner, source.getEntity());
	}

	// --- Power scaling ---------------------------------------------------

	/** Scales a freshly-spawned minion's health and damage by the same multiplier. */
	public static void applyPower(LivingEntity minion, double power) {
		applyPower(minion, power, power);
	}

	/**
	 * Scales a freshly-spawned minion's health and damage with SEPARATE multipliers.
	 */
	public static void applyPower(LivingEntity minion, double healthPower, double damagePower) {
		// Multipliers of 1.0 or less are ignored, so this can only strengthen a minion. For
		// example, healthPower 1.5 adds a 0.5 total multiplier, and 20 max health becomes 30.
		if (healthPower > 1.0) {
			AttributeInstance maxHealth = minion.getAttribute(Attributes.MAX_HEALTH);
			if (maxHealth != null) {
				// Health and damage share one modifier id because they sit on different
				// attributes.
				maxHealth.addPermanentModifier(new AttributeModifier(MINION_AMP_MODIFIER, healthPower - 1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
				// Refills to the new maximum; otherwise the minion would start below full health.
				minion.setHealth(minion.getMaxHealth());
			}
		}
		if (damagePower > 1.0) {
			AttributeInstance attackDamage = minion.getAttribute(Attributes.ATTACK_DAMAGE);
			if (attackDamage != null) {
				attackDamage.addPermanentModifier(new AttributeModifier(MINION_AMP_MODIFIER, damagePower - 1.0,
						AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
			}
		}
	}

	/**
	 * Boosts a minion's movement speed - an add-multiplied-base bump of
	 * {@code bonus}, so a bonus of 0.2 lands at 1.2x their base speed.
	 */
	public static void applyMoveSpeed(LivingEntity minion, double bonus) {
		// A bonus of zero or less adds no modifier.
		if (bonus <= 0)
			return;
		AttributeInstance speed = minion.getAttribute(Attributes.MOVEMENT_SPEED);
		if (speed != null) {
			speed.addPermanentModifier(new AttributeModifier(MINION_SPEED_MODIFIER, bonus,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
	}

	// --- Spawning --------------------------------------------------------

	/**
	 * Common last-mile spawn steps for a summoned minion: place it, finalize it,
	 * mark it persistent and add it to the world. Returns whether it spawned.
	 */
	public static boolean finalizeSpawn(Mob mob, ServerLevel level, Vec3 pos, float yaw) {
		// Positions the mob before it enters the world. The difficulty lookup below uses the same
		// position.
		mob.snapTo(pos.x, pos.y, pos.z, yaw, 0.0f);
		mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(pos)), EntitySpawnReason.MOB_SUMMONED,
				null);
		// Persistence stops natural despawning, so only the lifespan or quota eviction removes the
		// minion.
		mob.setPersistenceRequired();
		// A minion holds no picked-up items, so a discard never loses any.
		mob.setCanPickUpLoot(false);
		// False when the level rejects the entity; the caller should treat the summon as failed.
		return level.addFreshEntity(mob);
	}
}
