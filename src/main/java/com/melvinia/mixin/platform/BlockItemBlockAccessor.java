/*
 * Mixin accessor interface that reads a block item's block field through melvinia$rawBlock,
 * straight from the field instead of through a getter.
 */
package com.melvinia.mixin.platform;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads {@link BlockItem}'s block field directly.
 */
@Mixin(BlockItem.class)
public interface BlockItemBlockAccessor {

    @Accessor("block")
    Block melvinia$rawBlock();
}
