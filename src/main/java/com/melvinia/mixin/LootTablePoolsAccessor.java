/*
 * Callers cast a LootTable to this interface to reach its pools list; the accessor hands back the
 * field's own list rather than a copy.
 */
package com.melvinia.mixin;

import java.util.List;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a loot table's pools. */
@Mixin(LootTable.class)
public interface LootTablePoolsAccessor {
    @Accessor("pools")
    List<LootPool> melvinia$getPools();
}
