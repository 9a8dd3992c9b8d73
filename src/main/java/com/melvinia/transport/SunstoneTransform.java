package com.melvinia.transport;

import com.melvinia.block.ModBlocks;
import com.melvinia.item.ModItems;
import com.melvinia.util.Drops;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/**
 * Turns a block of pure calcite into a sunstone.
 *
 * The sunstone is an item, not a block: the calcite is consumed and the
 * sunstone drops where it stood.
 */
public final class SunstoneTransform implements NumenPort.Transform {

    public static final SunstoneTransform INSTANCE = new SunstoneTransform();

    public static final double COST = 200.0;

    private SunstoneTransform() {
    }

    @Override
    public double cost() {
        return COST;
    }

    /** The block has to be pure calcite. */
    @Override
    public boolean canApply(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).is(ModBlocks.PURE_CALCITE);
    }

    /** The calcite is removed and one sunstone drops at its centre. */
    @Override
    public void apply(ServerLevel level, BlockPos pos) {
        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
        Drops.at(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                new ItemStack(ModItems.SUNSTONE), "sunstone transform");

        // A brief burst of light marks the transform.
        level.sendParticles(ParticleTypes.END_ROD,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                24, 0.35, 0.35, 0.35, 0.02);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.BLOCKS, 1.0F, 1.2F);
    }
}
