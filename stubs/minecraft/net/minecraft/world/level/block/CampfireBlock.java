// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public CampfireBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, true));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LIT); }

    /** A lit campfire smokes on the client's animate tick (CampfireSmokeSuppressionMixin hooks makeParticles). */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(LIT)) makeParticles(level, pos, false, false);
    }

    /** The rising smoke of a lit campfire. */
    public static void makeParticles(Level level, BlockPos pos, boolean signalFire, boolean extraSmoke) {
        RandomSource r = level.getRandom();
        // signalFire is ignored in this stub, so every call gives cosy smoke, while Minecraft
        // gives signal smoke when it is true.
        level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, true, true,
            pos.getX() + 0.5 + r.nextDouble() / 3, pos.getY() + r.nextDouble() + r.nextDouble(), pos.getZ() + 0.5 + r.nextDouble() / 3, 0, 0.07, 0);
        if (extraSmoke) level.addParticle(ParticleTypes.SMOKE, pos.getX() + 0.5, pos.getY() + 0.4, pos.getZ() + 0.5, 0, 0.005, 0);
    }
}
