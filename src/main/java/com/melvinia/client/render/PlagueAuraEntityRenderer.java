/*
 * Gives the plague aura entity a renderer whose render override emits no vertices and whose
 * culling check returns false for every entity.
 */
package com.melvinia.client.render;

import com.melvinia.entity.PlagueAuraEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

/** Renderer for the plague aura; it draws nothing itself and is never culled. */
public class PlagueAuraEntityRenderer extends LiveEntityRenderer<PlagueAuraEntity> {

    public PlagueAuraEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * The body is empty, so the pose and buffers are left untouched.
     */
    @Override
    protected void render(PlagueAuraEntity entity, float yaw, float pt, PoseStack pose,
                          DrawBuffers buffers, int light) {
    }

    @Override
    protected boolean affectedByCulling(PlagueAuraEntity entity) {
        return false;
    }
}
