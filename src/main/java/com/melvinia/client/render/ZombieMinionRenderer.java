package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ZombieRenderer;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/**
 * The vanilla zombie with the minion chains drawn around it. The mob reaches the state through
 * the render-state modifier registered for this class ({@link MinionChains#extract}).
 */
public class ZombieMinionRenderer extends ZombieRenderer {

    public ZombieMinionRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ZombieMinionRenderState createRenderState() {
        return new ZombieMinionRenderState();
    }

    @Override
    public void submit(ZombieRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        MinionChains.submit(state, pose, collector);
    }
}
