package com.melvinia.util;

import com.melvinia.attribute.ModAttributes;
import com.melvinia.entity.ModEntities;
import com.melvinia.entity.minion.MinionHelper;
import com.melvinia.entity.minion.SkeletonMinionEntity;
import com.melvinia.entity.minion.SummonManager;
import com.melvinia.entity.minion.VexMinionEntity;
import com.melvinia.entity.minion.ZombieMinionEntity;
import com.melvinia.particle.ModParticles;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Necromancy roll: on a kill, the player has a chance (the NECROMANCY attribute)
 * to raise the victim as a minion.
 * <p>
 * Raisables: any mob that is not ownable and not a Warden, Wither or Ender Dragon.
 */
public final class Necromancy {

	private Necromancy() {
	}

	/** Minion lifetime: 60 s per raise. */
	private static final int LIFESPAN_TICKS = 20 * 60;
	/** Concurrent cap for the NECRO pool. */
	private static final int MINION_CAP = 4;

	// ── Necromancy ───────────────────────────────────────────────────────────

	public static void tryRaise(ServerLevel sl, Player player, LivingEntity victim) {
		// The Necromancy stat is the chance to raise.
		double necroRes = player.getAttributeValue(ModAttributes.NECROMANCY);
		// A zero or negative stat never raises.
		if (necroRes <= CombatConstants.EPSILON) {
			return;
		}
		// nextFloat is in [0, 1), so 0.25 raises 25% of kills. A stat of 1 or more raises every
		// kill that passes the checks below.
		if (ThreadLocalRandom.current().nextFloat() >= necroRes) {
			return;
		}
		if (!isRaisable(victim)) {
			return;
		}
		Mob minion = createMinionFor(sl, victim, player);
		if (minion == null) {
			return;
		}
		// If spawn finalisation fails, the raise stops with no power, registration or effects.
		if (!MinionHelper.finalizeSpawn(minion, sl, victim.position(), victim.getYRot())) {
			return;
		}
		// Raised skeletons never drop their main-hand item.
		if (minion instanceof SkeletonMinionEntity skel) {
			skel.setDropChance(EquipmentSlot.MAINHAND, 0.0f);
		}
		// Power and move speed scale with the Necromancy stat.
		MinionHelper.applyPower(minion, 1.0 + 4.0 * necroRes);
		MinionHelper.applyMoveSpeed(minion, Math.min(1.0, necroRes / 2.0));
		SummonManager.register(sl, player, minion, SummonManager.Pool.NECRO, MINION_CAP);
		spawnRaiseFx(sl, victim.position());
	}

	/** Raisable = any mob that is not ownable and not a Warden, Wither or Ender Dragon. */
	private static boolean isRaisable(LivingEntity victim) {
		if (!(victim instanceof Mob)) {
			return false;
		}
		// Ownable mobs are never raised.
		if (victim instanceof OwnableEntity) {
			return false;
		}
		return !(victim instanceof Warden
			|| victim instanceof WitherBoss
			|| victim instanceof EnderDragon);
	}

	/**
	 * Picks the minion type for the victim: skeleton for skeleton-family victims and
	 * bow/crossbow wielders, vex for flyers, zombie otherwise.
	 */
	@Nullable
	private static Mob createMinionFor(ServerLevel sl, LivingEntity victim, Player owner) {
		Item held = victim.getMainHandItem().getItem();
		// Checked first, so a flyer holding a bow or crossbow still becomes a skeleton.
		if (victim instanceof AbstractSkeleton
			|| held instanceof BowItem
			|| held instanceof CrossbowItem) {
			// The cast relies on this entity type creating a SkeletonMinionEntity; the same holds
			// for the vex and zombie types below.
			SkeletonMinionEntity skel = (SkeletonMinionEntity) ModEntities.NECRO_SKELETON
				.create(sl, EntitySpawnReason.MOB_SUMMONED);
			if (skel == null) {
				return null;
			}
			skel.setOwnerUuid(owner.getUUID());
			skel.setMinionLifeTicks(LIFESPAN_TICKS);
			return skel;
		}
		// Flyers → vex.
		if (victim instanceof Ghast || victim instanceof Phantom || victim instanceof Vex) {
			VexMinionEntity vex = (VexMinionEntity) ModEntities.NECRO_VEX
				.create(sl, EntitySpawnReason.MOB_SUMMONED);
			if (vex == null) {
				return null;
			}
			vex.setOwnerUuid(owner.getUUID());
			vex.setMinionLifeTicks(LIFESPAN_TICKS);
			return vex;
		}
		ZombieMinionEntity zomb = (ZombieMinionEntity) ModEntities.NECRO_ZOMBIE
			.create(sl, EntitySpawnReason.MOB_SUMMONED);
		if (zomb == null) {
			return null;
		}
		zomb.setOwnerUuid(owner.getUUID());
		zomb.setMinionLifeTicks(LIFESPAN_TICKS);
		return zomb;
	}

	/** Rising soul motes plus a zombie-villager conversion and a sculk-catalyst sound. */
	private static void spawnRaiseFx(ServerLevel sl, Vec3 p) {
		ThreadLocalRandom rnd = ThreadLocalRandom.current();
		for (int i = 0; i < 24; i++) {
			double ang = rnd.nextDouble() * Math.PI * 2.0;
			// The square root spreads motes evenly over a disc of radius 0.6 instead of bunching
			// them at the centre.
			double rad = 0.6 * Math.sqrt(rnd.nextDouble());
			// With count 0, the 0,1,0 offset is a motion direction and the last argument its
			// speed, so each mote rises at 0.05–0.10.
			sl.sendParticles(ModParticles.SOUL_WISP,
				p.x + Math.cos(ang) * rad,
				p.y + rnd.nextDouble() * 1.2,
				p.z + Math.sin(ang) * rad,
				0, 0.0, 1.0, 0.0, 0.05 + rnd.nextDouble() * 0.05);
		}
		sl.playSound(null, p.x, p.y, p.z,
			SoundEvents.ZOMBIE_VILLAGER_CONVERTED, SoundSource.PLAYERS, 0.7f, 0.6f);
		sl.playSound(null, p.x, p.y, p.z,
			SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.0f, 0.8f);
	}
}
