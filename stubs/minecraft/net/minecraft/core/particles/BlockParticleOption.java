// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.core.particles;

import net.minecraft.world.level.block.state.BlockState;

/** Block-break style particles of one block state. */
public class BlockParticleOption implements ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, BlockState state) {
        this.type = type;
        this.state = state;
    }

    public BlockState getState() {
        return state;
    }

    @Override
    public ParticleType<BlockParticleOption> getType() {
        return type;
    }
}
