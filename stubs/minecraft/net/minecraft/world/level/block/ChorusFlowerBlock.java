// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;

public class ChorusFlowerBlock extends Block {
    public ChorusFlowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Grows a whole chorus plant from pos through level.setBlock; plant growth is not simulated here, so nothing is placed.
    public static void generatePlant(LevelAccessor level, BlockPos pos, RandomSource random, int maxHorizontalSpread) {
    }
}
