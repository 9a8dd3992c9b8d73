package com.melvinia.entity.minion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * Bookkeeping for per-owner minion counts.
 *
 * <p>
 * Two independent pools: <b>NECRO</b> and <b>ELEMENTAL</b>, so minions of one
 * pool do not compete with the other for the same quota.
 * </p>
 *
 * <p>
 * Minions are registered via {@link #register(ServerLevel, LivingEntity, Mob, Pool, int)}
 * and the live list is read via {@link #living(ServerLevel, LivingEntity, Pool)}.
 * </p>
 */
public final class SummonManager {
	private SummonManager() {
	}

	/** Independent quota pools so summon schools don't compete across systems. */
	public enum Pool {
		NECRO,
		ELEMENTAL
	}

	/** Per-pool mapping: owner UUID -> FIFO queue of minion UUIDs. Oldest is popped first when full. */
	private static final Map<Pool, Map<UUID, Deque<UUID>>> MINIONS = new EnumMap<>(Pool.class);

	/** Register {@code minion} against {@code owner} in the given pool. Enforces {@code maxMinions}. */
	public static void register(ServerLevel level, LivingEntity owner, Mob minion, Pool pool, int maxMinions) {
		// Pool and owner entries are created on first use.
		Deque<UUID> queue = MINIONS.computeIfAbsent(pool, p -> new HashMap<>())
				.computeIfAbsent(owner.getUUID(), u -> new ArrayDeque<>());

		// Purge dead references first so they don't count against the quota.
		MinecraftServer server = level.getServer();
		// Drops this minion's own entry first, so re-registering neither duplicates it nor counts
		// it against the quota.
		queue.remove(minion.getUUID());
		// A minion not loaded in any level counts as dead and loses its slot.
		queue.removeIf(uuid -> {
			Entity alive = findEntity(server, uuid);
			return alive == null || !alive.isAlive();
		});

		// If adding this one would exceed the quota, kick off the oldest.
		while (queue.size() >= maxMinions) {
			UUID oldest = queue.pollFirst();
			if (oldest == null)
				break;
			Entity oldestEntity = findEntity(server, oldest);
			// An evicted entry that is not loaded is just dropped.
			if (oldestEntity != null) {
				MinionHelper.poofAndDiscard(oldestEntity);
			}
		}
		queue.addLast(minion.getUUID());
	}

	/**
	 * Adopts a minion that's already in the world into its owner's queue without
	 * triggering quota eviction.
	 */
	public static void trackExisting(UUID ownerUuid, Mob minion, Pool pool) {
		if (ownerUuid == null)
			return;
		Deque<UUID> queue = MINIONS.computeIfAbsent(pool, p -> new HashMap<>())
				.computeIfAbsent(ownerUuid, u -> new ArrayDeque<>());
		if (!queue.contains(minion.getUUID())) {
			queue.addLast(minion.getUUID());
		}
	}

	/**
	 * Returns a snapshot of living minions for {@code owner} in {@code pool}, dropping -
	 * and lazily cleaning up - any dead or missing entries.
	 */
	public static List<Mob> living(ServerLevel level, LivingEntity owner, Pool pool) {
		Map<UUID, Deque<UUID>> perOwner = MINIONS.get(pool);
		if (perOwner == null)
			return List.of();
		Deque<UUID> queue = perOwner.get(owner.getUUID());
		if (queue == null || queue.isEmpty())
			return List.of();

		MinecraftServer server = level.getServer();
		List<Mob> alive = new ArrayList<>();
		queue.removeIf(uuid -> {
			Entity entity = findEntity(server, uuid);
			if (entity != null && entity.isAlive()) {
				// Live non-Mob entries stay queued but are not returned.
				if (entity instanceof Mob mob)
					alive.add(mob);
				return false;
			}
			return true;
		});
		return alive;
	}

	@Nullable
	private static Entity findEntity(MinecraftServer server, UUID uuid) {
		// Searches every dimension, so minions in other levels still count.
		for (ServerLevel level : server.getAllLevels()) {
			Entity entity = level.getEntity(uuid);
			if (entity != null)
				return entity;
		}
		return null;
	}

	/** Clears all tracking. */
	public static void clearAll() {
		// Tracking is held only in memory; loaded minions re-enter through trackExisting.
		MINIONS.clear();
	}
}
