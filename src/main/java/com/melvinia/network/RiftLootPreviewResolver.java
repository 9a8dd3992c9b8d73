package com.melvinia.network;

import com.melvinia.rift.RiftLootTable;
import com.melvinia.rift.RiftMobPool;
import com.melvinia.util.LootTableWalker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

/**
 * Static server-side resolver that walks rift loot tables to produce the preview
 * payload sent to clients via {@link RiftLootPreviewPayload}.
 *
 * <p>Caches the resolved payload until {@link #clearCache()} is called.
 */
public final class RiftLootPreviewResolver {
    private RiftLootPreviewResolver() {}

    /**
     * Built once and then reused until clearCache is called.
     */
    private static RiftLootPreviewPayload cachedPayload = null;
    /**
     * An item must show up in every one of these test rolls to keep its 100% claim.
     */
    private static final int VERIFICATION_ROLLS = 5;

    /** Clears the cached payload. */
    public static void clearCache() {
        cachedPayload = null;
    }

    /**
     * Returns the resolved loot preview payload, building it on first call and
     * caching the result. Subsequent calls return the cached payload.
     */
    public static RiftLootPreviewPayload getOrBuild(MinecraftServer server) {
        // A payload whose maps are both empty is non-null, so it is cached like any other.
        if (cachedPayload != null) return cachedPayload;
        cachedPayload = build(server);
        return cachedPayload;
    }

    private static RiftLootPreviewPayload build(MinecraftServer server) {
        Map<String, List<LootTableWalker.WeightedItem>> mobDrops = resolveMobDrops(server);
        Map<String, List<LootTableWalker.WeightedItem>> chestLoot = resolveChestLoot(server);
        return new RiftLootPreviewPayload(mobDrops, chestLoot);
    }

    // ========================================================
    // MOB DROPS
    // ========================================================

    private static Map<String, List<LootTableWalker.WeightedItem>> resolveMobDrops(
            MinecraftServer server) {
        Map<String, List<LootTableWalker.WeightedItem>> out = new LinkedHashMap<>();
        Set<EntityType<?>> seenTypes = new HashSet<>();

        for (RiftMobPool.MobEntry entry : RiftMobPool.getPool()) {
            // Only the first pool entry for each entity type is resolved; later duplicates are
            // skipped.
            if (!seenTypes.add(entry.entityType())) continue; // dedupe by type

            String entityId = EntityType.getKey(entry.entityType()).toString();
            if (out.containsKey(entityId)) continue; // already resolved (shouldn't happen after dedupe)

            // Derive the entity's loot table path
            Identifier typeKey = EntityType.getKey(entry.entityType());
            // The table id follows the entity id. For example, minecraft:zombie gives
            // minecraft:entities/zombie.
            ResourceKey<LootTable> lootKey = ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.fromNamespaceAndPath(typeKey.getNamespace(), "entities/" + typeKey.getPath()));

            LootTable table = server.reloadableRegistries().getLootTable(lootKey);
            // Entities with no table, or whose walk yields no items, are left out. The client then
            // gets an empty list from getMobDrops.
            if (table == LootTable.EMPTY) continue;

            List<LootTableWalker.WeightedItem> items = LootTableWalker.walk(table);
            if (!items.isEmpty()) {
                out.put(entityId, items);
            }
        }

        return out;
    }

    // ========================================================
    // CHEST LOOT
    // ========================================================

    private static Map<String, List<LootTableWalker.WeightedItem>> resolveChestLoot(
            MinecraftServer server) {
        Map<String, List<LootTableWalker.WeightedItem>> out = new LinkedHashMap<>();

        for (RiftLootTable.ChestEntry tierEntry : RiftLootTable.getMainChests()) {
            // The key has the form "min-max", for example "1-10".
            // RiftLootPreviewCache.getChestLoot parses it back.
            String tierId = tierEntry.levelMin() + "-" + tierEntry.levelMax();
            Map<Item, Float> combined = new LinkedHashMap<>();

            // Include main chest tables
            combineChestEntry(server, tierEntry, combined);

            // Include RP extras for the same tier
            for (RiftLootTable.ChestEntry rpEntry : RiftLootTable.getRpExtras()) {
                // An extra counts when its inclusive range overlaps the tier's range. For example,
                // an extra for 5-15 joins both the 1-10 and the 11-20 tiers.
                if (rpEntry.levelMax() >= tierEntry.levelMin()
                        && rpEntry.levelMin() <= tierEntry.levelMax()) {
                    combineChestEntry(server, rpEntry, combined);
                }
            }

            // A tier with nothing resolved is left out, so the client finds no range for those
            // levels.
            if (combined.isEmpty()) continue;

            // Collect all contributing loot tables (main + RP extras for this tier)
            List<ResourceKey<LootTable>> allTables = new ArrayList<>(tierEntry.tables());
            // This is the same overlap test as above. It must stay in step so that the rolls cover
            // exactly the tables that were combined.
            for (RiftLootTable.ChestEntry rpEntry : RiftLootTable.getRpExtras()) {
                if (rpEntry.levelMax() >= tierEntry.levelMin()
                        && rpEntry.levelMin() <= tierEntry.levelMax()) {
                    allTables.addAll(rpEntry.tables());
                }
            }

            // The static walk can over-report 100% chances, so roll the tables
            // several times and only confirm items present in every roll.
            Set<Item> certainItems = verify100PercentClaims(server, allTables, combined);

            // Two sections: items with a real chance sorted highest-chance first,
            // then unconfirmed 100% claims (chance -1) sorted alphabetically.
            List<LootTableWalker.WeightedItem> above = new ArrayList<>();
            List<LootTableWalker.WeightedItem> certain = new ArrayList<>();
            for (var e : combined.entrySet()) {
                // Confirmed items stay in the first section at their walked chance, so they sort
                // to its top. When there is no overworld, every candidate counts as confirmed and
                // none get -1.
                if (e.getValue() >= 1.0f && !certainItems.contains(e.getKey())) {
                    certain.add(new LootTableWalker.WeightedItem(e.getKey(), -1.0f));
                } else {
                    above.add(new LootTableWalker.WeightedItem(e.getKey(), e.getValue()));
                }
            }
            // Highest chance first. List.sort is stable, so equal chances keep their combination
            // order.
            above.sort(Comparator.comparingDouble(
                    LootTableWalker.WeightedItem::chance).reversed());
            // Sorted by the name string resolved on the side running this code, not by the
            // client's language.
            certain.sort(Comparator.comparing(
                    (LootTableWalker.WeightedItem wi) ->
                            Component
                                    .translatable(wi.item().getDescriptionId())
                                    .getString()
            ));
            List<LootTableWalker.WeightedItem> items = new ArrayList<>(above);
            items.addAll(certain);
            out.put(tierId, items);
        }

        return out;
    }

    /**
     * ThreadLocal flag set while verifying 100% claims so that exploration map
     * loot can be skipped during the test rolls.
     */
    private static final ThreadLocal<Boolean> SKIP_EXPLORER_MAPS = ThreadLocal.withInitial(() -> false);

    /** Returns true if exploration map loot should be skipped this roll. */
    public static boolean skipsExplorerMaps() {
        return SKIP_EXPLORER_MAPS.get();
    }

    /**
     * Verification by rolling: for each item showing ≥ 100% in the static walk,
     * roll all contributing loot tables several times and check consistency.
     * @return set of items present in every roll, or the static candidates when
     *         no overworld is available.
     */
    private static Set<Item> verify100PercentClaims(
            MinecraftServer server,
            List<ResourceKey<LootTable>> tables,
            Map<Item, Float> combined) {
        // Collect candidates: items the static walker says are 100%
        Set<Item> candidates = new HashSet<>();
        for (var e : combined.entrySet()) {
            if (e.getValue() >= 1.0f) {
                candidates.add(e.getKey());
            }
        }
        // With no candidates there is nothing to verify, so no rolls are made.
        if (candidates.isEmpty()) return Set.of();

        ServerLevel level = server.overworld();
        // Without a level to roll in, the static result is accepted unchecked.
        if (level == null) return candidates; // fallback: trust static

        Set<Item> alwaysPresent = new HashSet<>(candidates);

        // Skip exploration map loot during rolling unless a map is itself a candidate.
        boolean skipExplorerMaps = !candidates.contains(Items.MAP)
                && !candidates.contains(Items.FILLED_MAP);
        // If a map is itself a candidate, map loot must roll normally; otherwise the map would
        // never appear and would be wrongly dropped from the certain set.
        SKIP_EXPLORER_MAPS.set(skipExplorerMaps);

        try {
            for (int i = 0; i < VERIFICATION_ROLLS; i++) {
                // Roll all tables for this cycle
                Set<Item> thisRoll = new HashSet<>();
                for (ResourceKey<LootTable> tableKey : tables) {
                    LootTable table = server.reloadableRegistries().getLootTable(tableKey);
                    if (table == LootTable.EMPTY) continue;

                    // A table that throws adds nothing to this roll, so any candidate only it
                    // produces fails the intersection.
                    try {
                        // Rolled as a chest at the world origin, with the level's own randomness.
                        List<ItemStack> rolled = table.getRandomItems(
                                new LootParams.Builder(level)
                                        .withParameter(LootContextParams.ORIGIN, Vec3.ZERO)
                                        .create(LootContextParamSets.CHEST));
                        for (ItemStack stack : rolled) {
                            thisRoll.add(stack.getItem());
                        }
                    } catch (Exception ignored) {
                    }
                }

                // Intersect: keep only items present in every roll so far
                alwaysPresent.removeIf(item -> !thisRoll.contains(item));
                // Once nothing is left, further rolls cannot add items back.
                if (alwaysPresent.isEmpty()) break; // no point continuing
            }
        } finally {
            // Always reset the thread-local flag
            SKIP_EXPLORER_MAPS.remove();
        }

        return alwaysPresent;
    }

    /**
     * Folds every table of the entry into combined, treating the tables as independent. Per item,
     * the chance that at least one table yields it is 1 - (1-a)(1-b). For example, 0.5 and 0.5
     * give 0.75, and any input of 1.0 gives 1.0.
     */
    private static void combineChestEntry(MinecraftServer server,
            RiftLootTable.ChestEntry entry, Map<Item, Float> combined) {
        for (ResourceKey<LootTable> tableKey : entry.tables()) {
            LootTable table = server.reloadableRegistries().getLootTable(tableKey);
            if (table == LootTable.EMPTY) continue;

            for (LootTableWalker.WeightedItem wItem : LootTableWalker.walk(table)) {
                float prevProb = combined.getOrDefault(wItem.item(), 0.0f);
                float newProb = 1.0f - (1.0f - prevProb) * (1.0f - wItem.chance());
                combined.put(wItem.item(), newProb);
            }
        }
    }
}
