// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Vex;

// The stand-in poses the vanilla model as a humanoid over the player layer.
public class VexRenderer extends MobRenderer<Vex, VexRenderState, HumanoidModel<VexRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/illager/vex.png");

    public VexRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public VexRenderState createRenderState() { return new VexRenderState(); }

    @Override
    public Identifier getTextureLocation(VexRenderState state) { return TEXTURE; }
}
