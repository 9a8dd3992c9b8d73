// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.state.IllusionerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.illager.Illusioner;

// Declares its own extractRenderState and getTextureLocation (CultTextureMixin targets).
public class IllusionerRenderer extends MobRenderer<Illusioner, IllusionerRenderState, HumanoidModel<IllusionerRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/illager/illusioner.png");

    public IllusionerRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public IllusionerRenderState createRenderState() { return new IllusionerRenderState(); }

    @Override
    public void extractRenderState(Illusioner entity, IllusionerRenderState state, float partialTick) {
        // Only the living-entity fields are filled here; the game also records the illusion
        // copies' offsets and spell-casting.
        super.extractRenderState(entity, state, partialTick);
    }

    @Override
    public Identifier getTextureLocation(IllusionerRenderState state) { return TEXTURE; }
}
