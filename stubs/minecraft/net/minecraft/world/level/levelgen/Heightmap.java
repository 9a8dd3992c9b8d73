// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    public enum Types {
        WORLD_SURFACE_WG, WORLD_SURFACE, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES;

        /** Whether a block counts as the surface for this map. */
        public boolean isOpaque(BlockState state) {
            return this == WORLD_SURFACE_WG || this == WORLD_SURFACE ? !state.isAir() : state.blocksMotion() || !state.getFluidState().isEmpty();
        }
    }
}
