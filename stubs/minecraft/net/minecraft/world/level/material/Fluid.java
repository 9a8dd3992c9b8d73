// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.material;

import java.util.function.Supplier;
import net.minecraft.world.level.block.state.BlockState;

public class Fluid {
    /**
     * One state per fluid, unlike Minecraft, whose states carry level and falling.
     */
    private final FluidState defaultState = new FluidState(this);
    private final Supplier<BlockState> legacyBlock;

    Fluid(Supplier<BlockState> legacyBlock) { this.legacyBlock = legacyBlock; }

    public FluidState defaultFluidState() { return defaultState; }
    BlockState createLegacyBlock() { return legacyBlock.get(); }
}
