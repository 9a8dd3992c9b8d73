/*
 * Adds a spear-use pose to the arms of the third-person humanoid model. After the game poses each
 * arm, both hooks pass that arm to one shared check. If the arm holds a Rhabdos that is in use,
 * SpearPose re-poses it relative to the head.
 */
package com.melvinia.mixin.client;

import com.melvinia.client.render.SpearPose;
import com.melvinia.item.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Owns 3rd-person spear use poses. */
@Mixin(HumanoidModel.class)
public abstract class RhabdosSpearArmMixin<T extends HumanoidRenderState> {
    @Shadow @Final public ModelPart head;
    @Shadow @Final public ModelPart rightArm;
    @Shadow @Final public ModelPart leftArm;

    /**
     * Injected at TAIL so the spear pose overrides whatever the game just set on the arm.
     */
    @Inject(method = "poseRightArm", at = @At("TAIL"))
    private void melvinia$spearRightArm(T state, CallbackInfo ci) {
        melvinia$spearArm(state, HumanoidArm.RIGHT, rightArm);
    }

    @Inject(method = "poseLeftArm", at = @At("TAIL"))
    private void melvinia$spearLeftArm(T state, CallbackInfo ci) {
        melvinia$spearArm(state, HumanoidArm.LEFT, leftArm);
    }

    /**
     * Acts only when the entity is using an item, the hand in use is the one on this side, and
     * that hand's stack is the Rhabdos. For example, on a left-handed player the LEFT arm maps to
     * MAIN_HAND.
     */
    private void melvinia$spearArm(T state, HumanoidArm side, ModelPart part) {
        if (!state.isUsingItem) return;
        InteractionHand usedHand =
            state.mainArm == side ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (state.useItemHand != usedHand) return;
        if (!state.getUseItemStackForArm(side).is(ModItems.RHABDOS)) return;
        // Crouching or any nonzero swim amount is passed as one flag. The use time is floored to
        // whole ticks, so 12.7 becomes 12.
        SpearPose.thirdPersonArm(
            part, head, side == HumanoidArm.RIGHT,
            state.isCrouching || state.swimAmount > 0,
            (float) Math.floor(state.ticksUsingItem));
    }
}
