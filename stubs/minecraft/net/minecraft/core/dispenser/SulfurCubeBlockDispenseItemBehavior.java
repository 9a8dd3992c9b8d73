// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.dispenser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

public final class SulfurCubeBlockDispenseItemBehavior {
    private SulfurCubeBlockDispenseItemBehavior() {}

    /** Whether a sulfur cube in front took the block; no such mob is modelled, so never. */
    public static boolean dispenseBlock(ServerLevel level, BlockPos pos, ItemStack stack) { return false; }
}
