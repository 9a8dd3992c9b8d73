// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

// The baked model of each block state; a state without one gets an empty model with its block's sprite.
public class BlockStateModelSet {
    private final Map<BlockState, BlockStateModel> models;

    public BlockStateModelSet(Map<BlockState, BlockStateModel> models) { this.models = models; }

    public BlockStateModel get(BlockState state) {
        BlockStateModel model = models.get(state);
        // A fresh empty model on each call, with its particle named from the block id; Minecraft
        // falls back to its shared missing model instead.
        return model != null ? model : new Missing(particle(state));
    }

    public Material.Baked getParticleMaterial(BlockState state) { return get(state).particleMaterial(); }

    private static Material.Baked particle(BlockState state) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        Identifier texture = id.withPrefix("block/");
        var atlas = net.minecraft.client.Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(TextureAtlas.LOCATION_BLOCKS);
        return new Material.Baked(new Material(TextureAtlas.LOCATION_BLOCKS, texture), atlas.getSprite(texture));
    }

    private record Missing(Material.Baked particleMaterial) implements BlockStateModel {
        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {}

        @Override
        public int materialFlags() { return 0; }
    }
}
