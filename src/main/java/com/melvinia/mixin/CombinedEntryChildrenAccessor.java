/*
 * Generated getter that exposes the child entries of composite loot entries, letting code inspect
 * or walk nested loot pool entry trees.
 */
package com.melvinia.mixin;

import java.util.List;

import net.minecraft.world.level.storage.loot.entries.CompositeEntryBase;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CompositeEntryBase.class)
public interface CombinedEntryChildrenAccessor {

	@Accessor("children")
	List<LootPoolEntryContainer> melvinia$getChildren();
}
