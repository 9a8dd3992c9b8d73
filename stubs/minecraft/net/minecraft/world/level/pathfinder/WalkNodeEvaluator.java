// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WalkNodeEvaluator {
    // Walkable: room at the spot with something under it; no fluid or hazard checks.
    public static PathType getPathTypeStatic(Mob mob, BlockPos pos) {
        Level level = mob.level();
        if (!level.getBlockState(pos).isAir()) return PathType.BLOCKED;
        return level.getBlockState(pos.below()).isAir() ? PathType.OPEN : PathType.WALKABLE;
    }
}
