/*
 * Lets a render pass on the world's depth target be interrupted. SplitPass forwards every
 * RenderPass call to the current underlying pass while recording the scissor, viewport and open
 * debug groups. leave closes that pass, runs other rendering, then creates a fresh pass from a
 * descriptor rebuilt with the same attachments and render area, and replays the recorded state.
 * Passes come from open, or from adopt, which wraps passes created on the texture set by
 * worldStage. A static opening flag marks creations made here so adopt returns them unwrapped.
 * After close, leave only runs its work.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;

/**
 * Wraps a render pass on the world's depth target so it can be closed for a while to render
 * elsewhere, then reopened on the same attachments with its scissor, viewport and debug groups
 * restored.
 */
public final class SplitPass implements RenderPass {
    /**
     * Set by worldStage; null turns adoption off.
     */
    private static @Nullable GpuTexture worldDepth;
    /**
     * True only while create runs, so adopt passes through any pass made there.
     */
    private static boolean opening;

    /**
     * Descriptor used for every reopen, with the same attachments and render area as the first
     * pass.
     */
    private final RenderPassDescriptor again;
    private final @Nullable GpuTextureView color;
    private final @Nullable GpuTextureView depth;

    /**
     * Replaced on each leave; all forwarding methods go to whichever pass is current.
     */
    private RenderPass pass;
    private boolean closed;
    /**
     * Labels of the debug groups open on the current pass, in push order, so leave can pop them
     * before closing and push them again on the new pass.
     */
    private final List<Supplier<String>> groups = new ArrayList<>();
    private int @Nullable [] scissor;
    private int @Nullable [] viewport;

    private SplitPass(RenderPass pass, RenderPassDescriptor descriptor) {
        this.pass = pass;

        RenderPassDescriptor.Builder rebuilt = RenderPassDescriptor
            .builder(descriptor.label());
        @Nullable GpuTextureView color = null;
        for (var attachment : descriptor.colorAttachments()) {
            // Empty slots stay empty in the rebuilt descriptor so later color attachments keep
            // their indexes.
            if (attachment == null) {
                rebuilt.withUnusedColorAttachment();
                continue;
            }
            rebuilt.withColorAttachment(attachment.textureView());
            // The first non-null color attachment is the one reported by color().
            if (color == null) color = attachment.textureView();
        }
        var depth = descriptor.depthAttachment();
        if (depth != null) rebuilt.withDepthAttachment(depth.textureView());

        this.again = rebuilt.withRenderArea(descriptor.renderArea()).build();
        this.color = color;
        this.depth = depth != null ? depth.textureView() : null;
    }

    /** Opens a pass on the given color target and optional depth target. */
    public static SplitPass open(
        Supplier<String> label,
        GpuTextureView color, @Nullable GpuTextureView depth
    ) {
        var descriptor = RenderPassDescriptor.builder(label)
            .withColorAttachment(color);
        if (depth != null) descriptor = descriptor.withDepthAttachment(depth);
        var built = descriptor.build();

        var pass = new SplitPass(create(built), built);
        // Default uniforms are bound at once; leave binds them again on each reopened pass.
        RenderSystem.bindDefaultUniforms(pass.pass);
        return pass;
    }

    /**
     * Sets the world depth texture; passes created on it are wrapped by {@link #adopt}.
     */
    public static void worldStage(@Nullable GpuTexture depth) {
        worldDepth = depth;
    }

    /**
     * Wraps a newly created pass when it renders onto the world depth, except for the passes this
     * class opens itself.
     */
    public static RenderPass adopt(RenderPassDescriptor descriptor, RenderPass pass) {
        var depth = descriptor.depthAttachment();
        // Only passes whose depth attachment is the world depth texture are wrapped. Passes
        // without depth, passes made while no world depth is set, and this class's own passes are
        // returned as they are.
        if (opening
            || worldDepth == null
            || depth == null
            || depth.textureView().texture() != worldDepth) return pass;
        return new SplitPass(pass, descriptor);
    }

    private static RenderPass create(RenderPassDescriptor descriptor) {
        // The finally block clears the flag even when pass creation throws, so later adopt calls
        // are not left passing everything through.
        opening = true;
        try {
            return RenderSystem.getDevice().createCommandEncoder().createRenderPass(descriptor);
        } finally {
            opening = false;
        }
    }

    public @Nullable GpuTextureView color() {
        return color;
    }

    public @Nullable GpuTextureView depth() {
        return depth;
    }

    /** Closes the pass, runs the given work, then reopens the pass with its state restored. */
    public void leave(Runnable paint) {
        // After close, no pass is reopened, so the work just runs.
        if (closed) {
            paint.run();
            return;
        }

        // unwind the open debug groups before closing; they are pushed again on the new pass
        for (int i = 0; i < groups.size(); i++) pass.popDebugGroup();
        pass.close();

        // Reopening in finally leaves the caller a live pass even when the work throws.
        try {
            paint.run();
        } finally {
            pass = create(again);
            RenderSystem.bindDefaultUniforms(pass);
            // The scissor is restored only if it is enabled and has not been disabled since; the
            // viewport is restored whenever it was ever set.
            if (scissor != null) pass.enableScissor(scissor[0], scissor[1], scissor[2], scissor[3]);
            if (viewport != null)
                pass.setViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            // Groups are pushed in their original order, rebuilding the same nesting.
            for (var group : groups) pass.pushDebugGroup(group);
        }
    }

    @Override
    public void pushDebugGroup(Supplier<String> label) {
        pass.pushDebugGroup(label);
        groups.add(label);
    }

    @Override
    public void popDebugGroup() {
        pass.popDebugGroup();
        // The guard keeps an extra pop from failing on an empty record; the call still reaches the
        // pass.
        if (!groups.isEmpty()) groups.remove(groups.size() - 1);
    }

    @Override
    public void writeTimestamp(GpuQueryPool pool, int index) {
        pass.writeTimestamp(pool, index);
    }

    @Override
    public void setPipeline(CompiledRenderPipeline pipeline) {
        pass.setPipeline(pipeline);
    }

    @Override
    public void setUniform(
        String name,
        @Nullable GpuTextureView view,
        @Nullable GpuSampler sampler
    ) {
        pass.setUniform(name, view, sampler);
    }

    @Override
    public void setUniform(String name, GpuBuffer buffer) {
        pass.setUniform(name, buffer);
    }

    @Override
    public void setUniform(String name, GpuBufferSlice slice) {
        pass.setUniform(name, slice);
    }

    @Override
    public void pushConstants(ByteBuffer data) {
        pass.pushConstants(data);
    }

    @Override
    public void enableScissor(int x, int y, int width, int height) {
        pass.enableScissor(x, y, width, height);
        // The rectangle is kept so leave can restore it.
        scissor = new int[] { x, y, width, height };
    }

    @Override
    public void disableScissor() {
        pass.disableScissor();
        // Clearing it keeps a reopened pass from enabling a scissor that was turned off.
        scissor = null;
    }

    @Override
    public void setViewport(int x, int y, int width, int height) {
        pass.setViewport(x, y, width, height);
        // Recorded for leave; no call clears it, so once set it is reapplied on every reopen.
        viewport = new int[] { x, y, width, height };
    }

    @Override
    public void setVertexBuffer(int slot, @Nullable GpuBufferSlice buffer) {
        pass.setVertexBuffer(slot, buffer);
    }

    @Override
    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
        pass.setIndexBuffer(buffer, type);
    }

    @Override
    public void drawIndexed(int count, int instances, int firstIndex, int baseVertex, int firstInstance) {
        pass.drawIndexed(count, instances, firstIndex, baseVertex, firstInstance);
    }

    @Override
    public void multiDrawIndexed(
        IntBuffer firstIndices,
        int firstVertex,
        int vertexCount,
        int instanceCount
    ) {
        pass.multiDrawIndexed(firstIndices, firstVertex, vertexCount, instanceCount);
    }

    @Override
    public void multiDrawIndexed(
        PointerBuffer indexPointers,
        IntBuffer indexCounts,
        IntBuffer baseVertices,
        int instanceCount
    ) {
        pass.multiDrawIndexed(indexPointers, indexCounts, baseVertices, instanceCount);
    }

    @Override
    public void drawIndexedIndirect(GpuBufferSlice indirectBuffer, int stride) {
        pass.drawIndexedIndirect(indirectBuffer, stride);
    }

    @Override
    public <T> void drawMultipleIndexed(
        Collection<RenderPass.Draw<T>> draws,
        @Nullable GpuBuffer indexBuffer,
        @Nullable IndexType indexType,
        Collection<String> attributeNames,
        T uniformDefaults
    ) {
        pass.drawMultipleIndexed(draws, indexBuffer, indexType, attributeNames, uniformDefaults);
    }

    @Override
    public void draw(int first, int count, int baseVertex, int baseInstance) {
        pass.draw(first, count, baseVertex, baseInstance);
    }

    @Override
    public void multiDraw(
        IntBuffer firstVertices,
        int firstInstance,
        int instanceCount,
        int vertexCount
    ) {
        pass.multiDraw(firstVertices, firstInstance, instanceCount, vertexCount);
    }

    @Override
    public void multiDraw(
        IntBuffer firstVertices,
        IntBuffer vertexCounts,
        int instanceCount
    ) {
        pass.multiDraw(firstVertices, vertexCounts, instanceCount);
    }

    @Override
    public void drawIndirect(GpuBufferSlice indirectBuffer, int stride) {
        pass.drawIndirect(indirectBuffer, stride);
    }

    @Override
    public void close() {
        // The flag makes any later leave run its work without closing or reopening a pass.
        closed = true;
        pass.close();
    }
}
