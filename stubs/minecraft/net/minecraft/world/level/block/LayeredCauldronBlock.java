// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.block;

import net.minecraft.core.cauldron.CauldronInteraction;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A cauldron filled 1..3 levels deep. */
public class LayeredCauldronBlock extends AbstractCauldronBlock {
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_CAULDRON;

    public LayeredCauldronBlock(Biome.Precipitation fillPredicate, CauldronInteraction.Dispatcher interactions, Properties properties) {
        super(properties, interactions);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 1));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(LEVEL); }

    /** Height of the contents above the block's bottom: 6/16 plus 3/16 per level. */
    protected double getContentHeight(BlockState state) { return (6.0 + state.getValue(LEVEL) * 3.0) / 16.0; }
}
