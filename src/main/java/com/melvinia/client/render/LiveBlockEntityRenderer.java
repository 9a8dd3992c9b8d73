/*
 * Splits block entity drawing into the extract and submit stages and hands both back to one
 * immediate-style render call. extractRenderState runs the base extraction, then stores the block
 * entity and partial tick in a State. submit later wraps the collector in a new DrawBuffers, calls
 * the subclass's render with that state, and flushes. Because the State keeps a reference rather
 * than copied fields, render reads the block entity as it is at submit time.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot renderer for a block entity: keeps the block entity and partial tick
 * in the render state during extraction, then draws through {@link DrawBuffers}
 * at submit and flushes once.
 */
public abstract class LiveBlockEntityRenderer<T extends BlockEntity>
        implements BlockEntityRenderer<T, LiveBlockEntityRenderer.State<T>> {

    public static final class State<T extends BlockEntity> extends BlockEntityRenderState {
        public @Nullable T blockEntity;
        public float partialTick;
    }

    @Override
    public State<T> createRenderState() {
        return new State<>();
    }

    @Override
    public void extractRenderState(T blockEntity, State<T> state, float partialTick,
                                   Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, crumbling);
        // A reference, not a snapshot of its fields, so any field changes made before submit show
        // up in render.
        state.blockEntity = blockEntity;
        state.partialTick = partialTick;
    }

    @Override
    public void submit(State<T> state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // A state that was never extracted has no block entity, and nothing is drawn for it.
        if (state.blockEntity == null) return;
        DrawBuffers buffers = new DrawBuffers(collector, null);
        // Light comes from the lightCoords set by the base extraction, and the overlay is always
        // NO_OVERLAY, whatever the subclass expects.
        render(state.blockEntity, state.partialTick, pose, buffers, state.lightCoords, OverlayTexture.NO_OVERLAY);
        // Called after render, so everything queued during this call is flushed together with the
        // DrawBuffers that was made for it.
        buffers.flush();
    }

    protected abstract void render(T be, float pt, PoseStack pose, DrawBuffers buffers, int light, int overlay);
}
