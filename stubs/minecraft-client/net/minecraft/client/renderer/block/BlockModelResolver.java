// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.List;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

// Fills a BlockModelRenderState with the parts of the state's baked model.
public class BlockModelResolver {
    private final ModelManager models;

    public BlockModelResolver(ModelManager models) { this.models = models; }

    public void update(BlockModelRenderState render, BlockState state, BlockDisplayContext context) {
        render.clear();
        List<BlockStateModelPart> parts = new ArrayList<>();
        models.getBlockStateModelSet().get(state).collectParts(RandomSource.create(42L), parts);
        render.setup(parts, new IntArrayList(), null);
    }
}
