// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

// The first-person arms and held items (RevealRaiseMixin and RhabdosSpearHandMixin hook submitArmWithItem).
public class FirstPersonHandsAndItemsRenderer {
    private final Minecraft minecraft;

    public FirstPersonHandsAndItemsRenderer(Minecraft minecraft) { this.minecraft = minecraft; }

    // Both hands of one frame.
    public void submitHands(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state, float partialTick,
            float pitch, ItemStack mainHand, ItemStack offHand, PoseStack pose, SubmitNodeCollector collector, int light) {
        // Swing and equip progress are always passed as 0 in this stub, so the hands never swing
        // or lower, unlike the game, which animates both.
        submitArmWithItem(player, state, partialTick, pitch, InteractionHand.MAIN_HAND, 0, mainHand, 0, pose, collector, light);
        submitArmWithItem(player, state, partialTick, pitch, InteractionHand.OFF_HAND, 0, offHand, 0, pose, collector, light);
    }

    private void submitArmWithItem(PlayerRenderState player, FirstPersonHandsAndItemsRenderState state, float partialTick,
            float pitch, InteractionHand hand, float swingProgress, ItemStack stack, float equipProgress, PoseStack pose,
            SubmitNodeCollector collector, int light) {
        HumanoidArm arm = hand == InteractionHand.MAIN_HAND ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
        if (player.avatarRenderState != null && hand == InteractionHand.MAIN_HAND) arm = player.avatarRenderState.mainArm;
        else if (player.avatarRenderState != null) arm = player.avatarRenderState.mainArm.getOpposite();
        pose.pushPose();
        if (stack.isEmpty()) {
            if (hand == InteractionHand.MAIN_HAND) renderPlayerArm(pose, collector, light, equipProgress, swingProgress, arm, player);
        } else {
            (hand == InteractionHand.MAIN_HAND ? state.mainHandRenderState : state.offHandRenderState)
                    .submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
        }
        pose.popPose();
    }

    private void renderPlayerArm(PoseStack pose, SubmitNodeCollector collector, int light, float equipProgress,
            float swingProgress, HumanoidArm arm, PlayerRenderState player) {
        // In this stub only the arm's offset is applied and no arm is drawn, whereas the game
        // submits the player's arm model here.
        pose.translate(arm == HumanoidArm.RIGHT ? 0.64F : -0.64F, -0.6F - equipProgress * 0.6F, -0.72F);
    }

    /**
     * Empty in this stub, while the game draws the item stack here.
     */
    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
            MultiBufferSource buffers, int light) {}
}
