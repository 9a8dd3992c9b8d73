/*
 * Adds one extra pool to each listed built-in chest loot table as it is built; the pool holds only
 * the broken tome and pays out only when that table's random-chance check passes. Nothing is
 * injected until register() runs.
 */
package com.melvinia.loot;

import com.melvinia.item.ModItems;
import com.melvinia.platform.fabric.loot.v3.LootTableEvents;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders;

/**
 * Injects the broken tome into selected built-in chest loot tables, each with
 * its own chance. The chances table is exposed read-only; the same values are
 * fed into the loot pool builder.
 */
public final class BrokenTomeLoot {
	private BrokenTomeLoot() {}

	/**
	 * LinkedHashMap keeps insertion order, so the view from chances() iterates the tables in the
	 * order listed below.
	 */
	private static final Map<ResourceKey<LootTable>, Float> CHANCES = new LinkedHashMap<>();

	static {
		CHANCES.put(BuiltInLootTables.ABANDONED_MINESHAFT, 0.30f);
		CHANCES.put(BuiltInLootTables.STRONGHOLD_LIBRARY, 0.25f);
		CHANCES.put(BuiltInLootTables.WOODLAND_MANSION, 0.20f);
		CHANCES.put(BuiltInLootTables.SIMPLE_DUNGEON, 0.15f);
		CHANCES.put(BuiltInLootTables.DESERT_PYRAMID, 0.10f);
		CHANCES.put(BuiltInLootTables.JUNGLE_TEMPLE, 0.10f);
		CHANCES.put(BuiltInLootTables.STRONGHOLD_CORRIDOR, 0.05f);
		CHANCES.put(BuiltInLootTables.STRONGHOLD_CROSSING, 0.05f);
	}

	public static Map<ResourceKey<LootTable>, Float> chances() {
		// Read-only wrapper over the live map, so callers see the same values the pool builder
		// uses.
		return Collections.unmodifiableMap(CHANCES);
	}

	public static void register() {
		LootTableEvents.MODIFY.register((key, builder, source, registries) -> {
			// Only tables whose source reports as built-in are modified.
			if (!source.isBuiltin()) return;
			Float chance = CHANCES.get(key);
			// Tables absent from the map keep their vanilla pools unchanged.
			if (chance == null) return;

			// One roll gated by the table's chance: with 0.30f, about 30% of abandoned mineshaft
			// chests gain one tome. The new pool is added next to the existing pools rather than
			// replacing them.
			LootPool.Builder pool = LootPool.lootPool()
				.setRolls(ContextIntProviders.exactly(1))
				.when(LootItemRandomChanceCondition.randomChance(chance))
				.add(LootItem.lootTableItem(ModItems.BROKEN_TOME));
			builder.pool(pool.build());
		});
	}
}
