// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** Tags that exist for both blocks and their items, under the same name. */
public final class BlockItemTags {
    public static final BlockItemTag COAL_ORES = new BlockItemTag(BlockTags.COAL_ORES, ItemTags.COAL_ORES);
    public static final BlockItemTag REDSTONE_ORES = new BlockItemTag(BlockTags.REDSTONE_ORES, ItemTags.REDSTONE_ORES);
    public static final BlockItemTag EMERALD_ORES = new BlockItemTag(BlockTags.EMERALD_ORES, ItemTags.EMERALD_ORES);
    public static final BlockItemTag LAPIS_ORES = new BlockItemTag(BlockTags.LAPIS_ORES, ItemTags.LAPIS_ORES);
    public static final BlockItemTag DIAMOND_ORES = new BlockItemTag(BlockTags.DIAMOND_ORES, ItemTags.DIAMOND_ORES);

    private BlockItemTags() {
    }

    public record BlockItemTag(TagKey<Block> block, TagKey<Item> item) {
    }
}
