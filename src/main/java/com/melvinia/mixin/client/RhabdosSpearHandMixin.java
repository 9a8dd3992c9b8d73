/*
 * Replaces the first-person drawing of a Rhabdos while it is in use. The hook offsets the pose
 * stack toward the hand's side and applies SpearPose's hold transform from the elapsed use time.
 * It then submits the item model, lets RhabdosChargeRenderer draw with the same pose, and cancels
 * the game's own arm-and-item submission. Scoping, idle use, or a use in the other hand falls
 * through to the normal path.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.RhabdosChargeRenderer;
import com.melvinia.client.render.SpearPose;
import com.melvinia.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public abstract class RhabdosSpearHandMixin {
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void melvinia$rhabdosSpearHold(PlayerRenderState renderState,
                                               FirstPersonHandsAndItemsRenderState state,
                                               float partialTick, float pitch,
                                               InteractionHand hand, float equipProgress,
                                               ItemStack itemStack, float swingProgress,
                                               PoseStack poseStack,
                                               SubmitNodeCollector submitNodeCollector,
                                               int lightCoords, CallbackInfo ci) {
        // Stacks other than the Rhabdos, and the scoping state, keep the game's normal rendering.
        if (!itemStack.is(ModItems.RHABDOS) || state.isScoping) return;

        AvatarRenderState avatarRenderState = renderState.avatarRenderState;
        if (avatarRenderState == null) return;

        // Requires an active use with ticks left, in this very hand; otherwise the usual held pose
        // is drawn.
        if (!avatarRenderState.isUsingItem ||
                state.useItemRemainingTicks <= 0 ||
                avatarRenderState.useItemHand != hand) return;

        boolean isMainHand = hand == InteractionHand.MAIN_HAND;
        // The off hand is on the opposite arm from the main arm. side is +1 for the right arm and
        // -1 for the left, which mirrors the x offset below.
        HumanoidArm arm = isMainHand ? avatarRenderState.mainArm :
                avatarRenderState.mainArm.getOpposite();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        poseStack.pushPose();
        poseStack.translate(side * 0.56F, -0.52F, -0.72F);

        // Elapsed use time, smoothed by partialTick. Example: duration 20, 12 ticks remaining,
        // partialTick 0.5 gives 20 - (12 - 0.5 + 1) = 7.5.
        float f = (isMainHand ? state.mainHandUseDuration : state.offHandUseDuration)
                - ((float) state.useItemRemainingTicks - partialTick + 1.0F);
        SpearPose.firstPersonHold(f, poseStack, f, arm);

        ItemStackRenderState model = isMainHand ? state.mainHandRenderState : state.offHandRenderState;
        // Submitted with the caller's light and no overlay. It uses the render state prepared for
        // this hand, so the model matches the stack being drawn.
        model.submit(poseStack, submitNodeCollector, lightCoords, OverlayTexture.NO_OVERLAY, 0);

        // The charge renderer needs the local player; when there is none, only the item is drawn.
        var player = Minecraft.getInstance().player;
        if (player != null) {
            RhabdosChargeRenderer.render(player, itemStack,
                arm == HumanoidArm.RIGHT ?
                    ItemDisplayContext.FIRST_PERSON_RIGHT_HAND :
                    ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                model, poseStack, submitNodeCollector);
        }
        // Matches pushPose above, so the side offset and hold transform do not leak into later
        // rendering.
        poseStack.popPose();

        // Cancelling stops the game from drawing the arm and item a second time.
        ci.cancel();
    }
}
