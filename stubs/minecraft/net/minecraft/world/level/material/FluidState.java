// Stand-in for Minecraft 26.x (common side): a source fluid or none (no flowing levels).
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    public boolean is(Fluid fluid) { return this.fluid == fluid; }
    public float getHeight(BlockGetter level, BlockPos pos) { return isEmpty() ? 0f : 8f / 9f; }
    public BlockState createLegacyBlock() { return fluid.createLegacyBlock(); }
}
