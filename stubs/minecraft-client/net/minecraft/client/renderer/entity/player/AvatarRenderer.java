// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;

// Players as others (or the third-person camera) see them: the held items and the item in use reach the model's pose.
public class AvatarRenderer extends LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState, HumanoidModel<AvatarRenderState>> {
    public AvatarRenderer(EntityRendererProvider.Context context) {
        // Every skin gets the wide-armed model and no layers here; the game picks a slim-armed
        // model for slim skins and adds held-item, armour and cape layers.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5F);
    }

    @Override
    public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override
    public void extractRenderState(AbstractClientPlayer player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.mainArm = player.getMainArm();
        boolean right = state.mainArm == HumanoidArm.RIGHT;
        state.rightHandItemStack = (right ? player.getMainHandItem() : player.getOffhandItem()).copy();
        state.leftHandItemStack = (right ? player.getOffhandItem() : player.getMainHandItem()).copy();
        state.isUsingItem = player.isUsingItem();
        state.useItemHand = player.getUsedItemHand();
        state.ticksUsingItem = player.getTicksUsingItem();
        state.skin = player.getSkin();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) { return state.skin.body().texturePath(); }
}
