package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.SkeletonRenderer;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * The vanilla skeleton with the minion chains drawn around it. The mob reaches the state through
 * the render-state modifier registered for this class ({@link MinionChains#extract}).
 */
public class SkeletonMinionRenderer extends SkeletonRenderer {

    public SkeletonMinionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public SkeletonMinionRenderState createRenderState() {
        return new SkeletonMinionRenderState();
    }

    @Override
    public void submit(SkeletonRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        MinionChains.submit(state, pose, collector);
    }
}
