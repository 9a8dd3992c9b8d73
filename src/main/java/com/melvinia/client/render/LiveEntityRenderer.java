/*
 * Extract and submit bridge for entities, built the same way as the block entity version.
 * extractRenderState stores a reference to the entity and its yaw, interpolated for the partial
 * tick. submit makes a DrawBuffers over the collector, calls the subclass's render with the
 * entity, the yaw, the partial tick and the light, and then flushes. The super call in extraction
 * must run first, because it fills the base fields that submit reads.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/**
 * Snapshot renderer for a live entity: keeps the entity and its interpolated yaw
 * in the render state during extraction, then draws through {@link DrawBuffers}
 * at submit and flushes once.
 */
public abstract class LiveEntityRenderer<T extends Entity>
        extends EntityRenderer<T, LiveEntityRenderer.State<T>> {

    public static final class State<T extends Entity> extends EntityRenderState {
        public @Nullable T entity;
        public float yaw;
    }

    protected LiveEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State<T> createRenderState() {
        return new State<>();
    }

    @Override
    public void extractRenderState(T entity, State<T> state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.entity = entity;
        // Linear blend from the previous yaw to the current yaw; for example, yRotO 10, yaw 20 and
        // partial tick 0.25 give 12.5.
        state.yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
    }

    @Override
    public void submit(State<T> state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.entity == null) return;
        DrawBuffers buffers = new DrawBuffers(collector, null);
        // The partial tick and light are read from the base state fields, not from this class's
        // own fields.
        render(state.entity, state.yaw, state.partialTick, pose, buffers, state.lightCoords);
        buffers.flush();
    }

    protected abstract void render(T entity, float yaw, float pt, PoseStack pose, DrawBuffers buffers, int light);
}
