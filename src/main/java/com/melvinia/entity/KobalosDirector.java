/*
 * Spawns Kobalos in the overworld from the end of each world tick. A check runs only on ticks that
 * are multiples of the wild or pity interval, and only while no living Kobalos exists in the
 * level. Pity spawns come first and target a player not met for long enough; wild spawns target a
 * random player once enough time has passed since the last spawn. Both use appear, which tries
 * random points on a ring around the player, tests them with findSpot and isSpot, and records the
 * spawn time in KobalosState.
 */
package com.melvinia.entity;

import com.melvinia.platform.fabric.event.lifecycle.v1.ServerTickEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * The rhythm that paces the Kobalos. Overworld only: now and then a stray appears in the wilds near a
 * random player, and a player the mite has not met for long enough is sought out again.
 */
public final class KobalosDirector {
	private KobalosDirector() {
	}

	public static void register() {
		ServerTickEvents.END_WORLD_TICK.register(KobalosDirector::tick);
	}

	private static void tick(ServerLevel level) {
		if (level.dimension() != Level.OVERWORLD) {
			return;
		}
		long now = level.getGameTime();
		// Intervals are floored at 20 ticks, and a check fires only when game time is an exact
		// multiple, so an interval of 600 fires at 600, 1200 and so on.
		boolean wildRoll = now % Math.max(20, KobalosTuning.wildCheckTicks()) == 0;
		boolean pityRoll = now % Math.max(20, KobalosTuning.pityCheckTicks()) == 0;
		if (!wildRoll && !pityRoll) {
			return;
		}

		List<ServerPlayer> players = new ArrayList<>(level.getPlayers(player -> !player.isSpectator()));
		if (players.isEmpty()) {
			return;
		}
		KobalosState saved = KobalosState.of(level);
		// Any living Kobalos in this level stops both rolls, so this director adds only one at a
		// time.
		if (alive(level) > 0) {
			return;
		}

		if (pityRoll) {
			// A random player first, so the same player is not always checked first.
			Collections.shuffle(players, new Random(now));
			for (ServerPlayer player : players) {
				long last = saved.lastMet(player.getUUID());
				// A player with no record is only registered here, so the pity clock starts at
				// first sight instead of firing at once.
				if (last == Long.MIN_VALUE) {
					saved.met(player.getUUID(), now);
					continue;
				}
				// 24000 ticks make one day, so 36000 ticks since the last meeting count as 1.5
				// days.
				double days = (now - last) / 24000.0;
				if (days >= KobalosTuning.pityDays() && level.getRandom().nextDouble() < KobalosTuning.pityChance()) {
					if (appear(level, saved, player, KobalosTuning.pityMinDistance(),
							KobalosTuning.pityMaxDistance(), true)) {
						// A successful pity spawn ends the tick, so no wild spawn follows it. A
						// failed one lets the next player or the wild roll try.
						return;
					}
				}
			}
		}

		if (wildRoll && (saved.lastSpawn() == Long.MIN_VALUE || now - saved.lastSpawn() >= KobalosTuning.wildGapTicks())
				&& level.getRandom().nextDouble() < KobalosTuning.wildChance()) {
			ServerPlayer player = players.get(level.getRandom().nextInt(players.size()));
			appear(level, saved, player, KobalosTuning.wildMinDistance(), KobalosTuning.wildMaxDistance(), false);
		}
	}

	public static int alive(ServerLevel level) {
		return level.getEntities(ModEntities.KOBALOS, LivingEntity::isAlive).size();
	}

	public static boolean appear(ServerLevel level, KobalosState saved, ServerPlayer target,
			double minDistance, double maxDistance, boolean canGoUnderground) {
		for (int attempt = 0; attempt < 24; attempt++) {
			double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
			// Distance falls between min and min plus the gap, and the gap is kept at least 1, so
			// 16 to 32 gives 16 up to just under 32.
			double distance = minDistance + level.getRandom().nextDouble() * Math.max(1.0, maxDistance - minDistance);
			int x = (int)Math.floor(target.getX() + Math.cos(angle) * distance);
			int z = (int)Math.floor(target.getZ() + Math.sin(angle) * distance);
			// Unloaded chunks are skipped, not loaded; x >> 4 is the chunk coordinate.
			if (!level.hasChunk(x >> 4, z >> 4)) {
				continue;
			}
			BlockPos spot = findSpot(level, x, z, target.getBlockY(), canGoUnderground);
			if (spot == null) {
				continue;
			}
			KobalosEntity kobalos = ModEntities.KOBALOS.create(level, EntitySpawnReason.EVENT);
			if (kobalos == null) {
				return false;
			}
			// Adding 0.5 centres the mob on the block column.
			kobalos.snapTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D,
					level.getRandom().nextFloat() * 360.0f, 0.0f);
			kobalos.markNatural();
			kobalos.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), EntitySpawnReason.EVENT, null);
			level.addFreshEntityWithPassengers(kobalos);
			// The recorded time feeds the wild gap check in tick.
			saved.spawned(level.getGameTime());
			return true;
		}
		return false;
	}

	/**
	 * A space the mite can stand in. The free roamers wait for the surface; a tracker may come down into
	 * a cellar, but never out of the air, and never underwater.
	 */
	private static BlockPos findSpot(ServerLevel level, int x, int z, int playerY, boolean canGoUnderground) {
		// The surface is tried first, then, for trackers, the player's height from 4 above down to
		// 6 below, which adds eleven levels; the first one that fits wins.
		java.util.List<Integer> ys = new java.util.ArrayList<>();
		ys.add(level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
		if (canGoUnderground) {
			for (int yOffset = 4; yOffset >= -6; yOffset--) {
				ys.add(playerY + yOffset);
			}
		}
		for (int y : ys) {
			BlockPos foot = new BlockPos(x, y, z);
			if (isSpot(level, foot)) {
				return foot;
			}
		}
		return null;
	}

	private static boolean isSpot(ServerLevel level, BlockPos foot) {
		// The foot must leave room inside the build limits for the ground block below and the head
		// block above.
		if (foot.getY() < level.getMinY() + 1 || foot.getY() > level.getMaxY() - 2) {
			return false;
		}
		BlockPos ground = foot.below();
		return level.getBlockState(ground).isFaceSturdy(level, ground, Direction.UP)
				&& level.getFluidState(ground).isEmpty()
				&& level.getBlockState(foot).getCollisionShape(level, foot).isEmpty()
				&& level.getFluidState(foot).isEmpty()
				&& level.getBlockState(foot.above()).getCollisionShape(level, foot.above()).isEmpty()
				&& level.getFluidState(foot.above()).isEmpty();
	}
}
