// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.item;

import com.mojang.math.Transformation;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

// The plain item model: one layer of the model's quads.
public class CuboidItemModelWrapper implements ItemModel {
    private final List<BakedQuad> quads;
    private final ModelRenderProperties properties;
    private final Matrix4fc transformation;

    public CuboidItemModelWrapper(List<BakedQuad> quads, ModelRenderProperties properties, Matrix4fc transformation) {
        this.quads = quads;
        this.properties = properties;
        this.transformation = transformation;
    }

    // The distinct corner positions of the quads.
    public static Vector3fc[] computeExtents(List<BakedQuad> quads) {
        return quads.stream().flatMap(q -> java.util.stream.Stream.of(q.position0(), q.position1(), q.position2(), q.position3()))
                .map(Vector3f::new).distinct().toArray(Vector3fc[]::new);
    }

    @Override
    public void update(ItemStackRenderState output, ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
            ClientLevel level, ItemOwner owner, int seed) {
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        layer.setExtents(() -> computeExtents(quads));
        layer.setLocalTransform(transformation);
        properties.applyToLayer(layer, context);
        layer.setQuads(ItemQuads.split(quads));
    }

    public record Unbaked(Identifier model, Optional<Transformation> transformation, List<ItemTintSource> tints)
            implements ItemModel.Unbaked {
        /**
         * This stub returns null instead of a codec; the real Unbaked returns its own map codec,
         * so this model type cannot be encoded or decoded here.
         */
        @Override
        public com.mojang.serialization.MapCodec<Unbaked> type() { return null; }

        @Override
        public void resolveDependencies(Resolver resolver) { resolver.markDependency(model); }

        @Override
        public ItemModel bake(BakingContext context, Matrix4fc draw) {
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel resolved = baker.getModel(model);
            QuadCollection quads = resolved.bakeTopGeometry(resolved.getTopTextureSlots(), baker,
                    net.minecraft.client.renderer.block.dispatch.BlockModelRotation.IDENTITY);
            // The tints list is dropped here and update() never tints a layer; the real wrapper
            // keeps the tint sources and applies them to each layer it outputs.
            return new CuboidItemModelWrapper(quads.getAll(), ModelRenderProperties.fromResolvedModel(baker, resolved,
                    resolved.getTopTextureSlots()), Transformation.compose(draw, transformation));
        }
    }
}
