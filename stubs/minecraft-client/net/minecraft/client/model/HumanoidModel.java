// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.HumanoidArm;

// Head, body, arms and legs; the arms are posed by poseRightArm/poseLeftArm (mixin targets).
public class HumanoidModel<T extends HumanoidRenderState> extends EntityModel<T> {
    public final ModelPart head, rightArm, leftArm;
    public boolean riding, crouching;

    public HumanoidModel(ModelPart root) {
        super(root);
        head = part(root, "head");
        rightArm = part(root, "right_arm");
        leftArm = part(root, "left_arm");
    }

    private static ModelPart part(ModelPart root, String name) {
        // A part the root lacks becomes an empty part here, and render skips it. In the game,
        // HumanoidModel takes each part with getChild, which throws when the name is missing.
        if (root.hasChild(name)) return root.getChild(name);
        ModelPart empty = new ModelPart(java.util.List.of(), java.util.Map.of());
        empty.setInitialPose(PartPose.ZERO);
        return empty;
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        riding = state.isPassenger;
        crouching = state.isCrouching;
        head.xRot = state.xRot * ((float) Math.PI / 180F);
        head.yRot = state.yRot * ((float) Math.PI / 180F);
        poseRightArm(state);
        poseLeftArm(state);
    }

    protected void poseRightArm(T state) {
        if (state.isUsingItem && state.useItemHand != null && state.mainArm == HumanoidArm.RIGHT) rightArm.xRot = -0.9F;
    }

    protected void poseLeftArm(T state) {
        if (state.isUsingItem && state.useItemHand != null && state.mainArm == HumanoidArm.LEFT) leftArm.xRot = -0.9F;
    }
}
