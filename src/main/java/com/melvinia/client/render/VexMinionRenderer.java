package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.VexRenderer;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * The vanilla vex with the minion chains drawn around it. The mob reaches the state through
 * the render-state modifier registered for this class ({@link MinionChains#extract}).
 */
public class VexMinionRenderer extends VexRenderer {

    public VexMinionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public VexMinionRenderState createRenderState() {
        return new VexMinionRenderState();
    }

    @Override
    public void submit(VexRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        MinionChains.submit(state, pose, collector);
    }
}
