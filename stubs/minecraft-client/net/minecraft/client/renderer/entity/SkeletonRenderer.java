// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.skeleton.Skeleton;

// The stand-in poses the vanilla model as a humanoid over the player layer.
public class SkeletonRenderer extends MobRenderer<Skeleton, SkeletonRenderState, HumanoidModel<SkeletonRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/skeleton/skeleton.png");

    public SkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public SkeletonRenderState createRenderState() { return new SkeletonRenderState(); }

    @Override
    public Identifier getTextureLocation(SkeletonRenderState state) { return TEXTURE; }
}
