// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level;

import java.util.function.IntFunction;
import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    private final IntFunction<BlockState> blocks;

    public NoiseColumn(IntFunction<BlockState> blocks) { this.blocks = blocks; }

    public BlockState getBlock(int y) { return blocks.apply(y); }
}
