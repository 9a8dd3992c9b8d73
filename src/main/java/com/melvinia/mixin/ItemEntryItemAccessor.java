/*
 * Exposes the item holder stored in a loot table item entry, which the entry otherwise keeps
 * private.
 */
package com.melvinia.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.entries.LootItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LootItem.class)
public interface ItemEntryItemAccessor {
    @Accessor("item")
    Holder<Item> melvinia$getItem();
}
