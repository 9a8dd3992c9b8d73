// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.ticks.LevelTickAccess;

public interface ScheduledTickAccess {
    LevelTickAccess<Block> getBlockTicks();
    LevelTickAccess<Fluid> getFluidTicks();

    default void scheduleTick(BlockPos pos, Block block, int delay) { getBlockTicks().schedule(pos, block, delay); }
}
