package com.melvinia.platform.fabric.client.rendering.v1;

import com.melvinia.client.render.DrawBuffers;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;

/**
 * Replacement for {@code net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext}.
 *
 * <p>State handed to {@link WorldRenderEvents} listeners.
 */
public interface WorldRenderContext {

    /** Matrix stack for the current render pass. */
    PoseStack matrixStack();

    /** Buffers to draw into. */
    DrawBuffers consumers();

    /** Submit target for renderers. */
    SubmitNodeCollector collector();

    /** The camera for this frame. */
    Camera camera();

    /** Per-frame tick counter. */
    DeltaTracker tickCounter();

    /** Projection matrix. */
    Matrix4f projectionMatrix();

    /** Position matrix. */
    Matrix4f positionMatrix();

    /** The current client world. */
    ClientLevel world();

    /** The frustum used for render culling. */
    Frustum frustum();
}
