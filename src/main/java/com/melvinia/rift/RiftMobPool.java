package com.melvinia.rift;

import com.melvinia.data.DataTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/** Data-driven pool of rift mobs. Each entry defines an entity,
 *  its resource cost, and display name. Loaded from mobs/.
 */
public final class RiftMobPool {

    private RiftMobPool() {}

    public record MobEntry(EntityType<?> entityType, int cost, String name, String variant, boolean nightOnly, int minLevel) {
        // Convenience constructors
        public MobEntry(EntityType<?> entityType, int cost, String name) { this(entityType, cost, name, null, false, 0); }
        public MobEntry(EntityType<?> entityType, int cost, String name, String variant) { this(entityType, cost, name, variant, false, 0); }
        public MobEntry(EntityType<?> entityType, int cost, String name, String variant, boolean nightOnly) { this(entityType, cost, name, variant, nightOnly, 0); }
    }

    public record MobSelection(EntityType<?> entityType, int count, int costEach, String variant, String name) {
        public MobSelection(EntityType<?> entityType, int count, int costEach) {
            this(entityType, count, costEach, null, null);
        }
    }

    /**
     * Replaced as a whole and never edited in place. Readers get a consistent snapshot.
     */
    private static volatile List<MobEntry> pool = List.of();
    private static volatile Map<String, String> rawPool = Map.of();

    /** Cheapest mob cost in the current pool, or 0 if the pool is empty. */
    public static int minCost() {
        // The pool is read once, so the loop and the empty check see the same list.
        List<MobEntry> current = pool;
        int min = Integer.MAX_VALUE;
        for (var entry : current) min = Math.min(min, entry.cost());
        // An empty pool reports 0 instead of Integer.MAX_VALUE.
        return current.isEmpty() ? 0 : min;
    }

    /** Reads and parses the mobs/ directory, publishes atomically. */
    public static void load(ResourceManager resourceManager) {
        publish(RiftData.readDir(resourceManager, "mobs"));
    }

    /** Install the serialized mob pool that was synced. */
    public static void applySynced(Map<String, String> raw) {
        publish(raw);
    }

    /** Raw serialized form of the current mob table — what syncs to the client. */
    public static Map<String, String> snapshotRaw() {
        return rawPool;
    }

    private static void publish(Map<String, String> raw) {
        var updated = new ArrayList<MobEntry>();
        for (java.util.Optional<MobEntry> entry : DataTable.decodeAll(raw, RiftCodecs::decodeMob, "rift/mobs").values()) {
            // Entries that fail to decode are dropped and the rest are published. A bad file does
            // not keep the previous pool.
            entry.ifPresent(updated::add);
        }
        pool = List.copyOf(updated);
        rawPool = Map.copyOf(raw);
    }

    public static List<MobEntry> getPool() { return pool; }

    /** Returns the cheapest spawnable cost for this entity type, or empty if no base
     *  (no-variant) pool entry matches. Variant entries are excluded here. */
    public static OptionalInt costOf(EntityType<?> entityType) {
        int cheapest = Integer.MAX_VALUE;
        for (var entry : pool) {
            // EntityType is compared by identity. Variant entries never count toward this cost.
            if (entry.variant() == null && entry.entityType() == entityType && entry.cost() < cheapest) {
                cheapest = entry.cost();
            }
        }
        return cheapest == Integer.MAX_VALUE ? OptionalInt.empty() : OptionalInt.of(cheapest);
    }

    /** Returns all mobs from the pool affordable with the given budget.
     *  @param rpCost the budget available
     *  @param night whether it's nighttime (filters nightOnly mobs)
     *  @param riftLevel the current wave's rift level — mobs with minLevel above this are excluded */
    public static List<MobEntry> getAffordableMobs(int rpCost, boolean night, int riftLevel) {
        List<MobEntry> affordable = new ArrayList<>();
        for (var entry : pool) {
            if (entry.cost() <= rpCost && (!entry.nightOnly() || night) && riftLevel >= entry.minLevel()) {
                affordable.add(entry);
            }
        }
        return affordable;
    }

    /** Random greedy fill: pick random affordable mobs until budget exhausted.
     *  Applies theme weights if a RiftTheme context is active for this level. */
    public static List<MobSelection> selectMobs(int budget, boolean night, int riftLevel) {
        // minCost covers the whole pool and ignores night and level, so a budget above it can
        // still select nothing.
        if (budget < minCost()) return List.of();

        List<MobEntry> affordable = getAffordableMobs(budget, night, riftLevel);
        if (affordable.isEmpty()) return List.of();

        // Get theme weights for this level (null = no theme active)
        var weights = com.melvinia.rift.RiftTheme.getThemeWeights(riftLevel);

        // Track count per mob name and cost
        Map<String, int[]> nameToCount = new HashMap<>(); // [count]
        Map<String, MobEntry> nameToMob = new HashMap<>();
        var rng = ThreadLocalRandom.current();

        int remaining = budget;
        // The loop really ends at the empty-options break below, once nothing affordable and
        // unblocked remains.
        while (remaining >= minCost()) {
            // Filter to what we can still afford and hasn't been blocked by theme weight
            List<MobEntry> options = new ArrayList<>();
            for (var entry : affordable) {
                if (entry.cost() > remaining) continue;
                // A name missing from the theme weights counts as 1.0. A weight of zero or less
                // removes the mob from the draw.
                if (weights != null && weights.getOrDefault(entry.name(), 1.0) <= 0) continue;
                options.add(entry);
            }
            if (options.isEmpty()) break;

            // Theme-weighted pick, or uniform random if no theme active
            MobEntry picked = pickWeighted(options, weights, rng);

            // Counts are keyed by name. Entries that share a name are merged, and the last one
            // picked supplies type, variant and cost.
            nameToCount.computeIfAbsent(picked.name(), k -> new int[]{0})[0]++;
            nameToMob.put(picked.name(), picked);
            remaining -= picked.cost();
        }

        // Collapse to MobSelection per mob name
        List<MobSelection> result = new ArrayList<>();
        for (var e : nameToCount.entrySet()) {
            MobEntry mob = nameToMob.get(e.getKey());
            result.add(new MobSelection(mob.entityType(), e.getValue()[0], mob.cost(), mob.variant(), mob.name()));
        }
        // The order follows HashMap iteration, so callers must not rely on it.
        return Collections.unmodifiableList(result);
    }

    /** Pick a mob from the options, applying theme weights if available.
     *  @param weights null = uniform random, otherwise WeightedPick over name→weight (0 already filtered out by the caller) */
    private static MobEntry pickWeighted(List<MobEntry> options, @Nullable Map<String, Double> weights, ThreadLocalRandom rng) {
        if (weights == null) {
            return options.get(rng.nextInt(options.size()));
        }
        return com.melvinia.util.WeightedPick.pick(options, e -> weights.getOrDefault(e.name(), 1.0), rng);
    }

}
