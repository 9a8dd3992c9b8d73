// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

public interface LevelTickAccess<T> {
    void schedule(BlockPos pos, T type, int delay);
}
