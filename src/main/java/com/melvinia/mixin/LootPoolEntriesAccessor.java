/*
 * Exposes a LootPool's private entries list to callers that cast a pool to this interface; the
 * accessor returns the field's own list.
 */
package com.melvinia.mixin;

import java.util.List;

import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LootPool.class)
public interface LootPoolEntriesAccessor {
    @Accessor("entries")
    List<LootPoolEntryContainer> melvinia$getEntries();
}
