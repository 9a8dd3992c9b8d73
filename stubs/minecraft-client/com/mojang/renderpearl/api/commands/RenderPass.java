// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.lwjgl.PointerBuffer;

public interface RenderPass extends AutoCloseable {
    void pushDebugGroup(Supplier<String> label);
    void popDebugGroup();
    void writeTimestamp(GpuQueryPool pool, int index);
    void setPipeline(CompiledRenderPipeline pipeline);
    void setUniform(String name, GpuTextureView view, GpuSampler sampler);
    void setUniform(String name, GpuBuffer buffer);
    void setUniform(String name, GpuBufferSlice slice);
    void pushConstants(ByteBuffer data);
    void enableScissor(int x, int y, int width, int height);
    void disableScissor();
    void setViewport(int x, int y, int width, int height);
    void setVertexBuffer(int slot, GpuBufferSlice buffer);
    void setIndexBuffer(GpuBuffer buffer, IndexType type);
    void drawIndexed(int count, int instances, int firstIndex, int baseVertex, int firstInstance);
    void multiDrawIndexed(IntBuffer firstIndices, int firstVertex, int vertexCount, int instanceCount);
    void multiDrawIndexed(PointerBuffer indexPointers, IntBuffer indexCounts, IntBuffer baseVertices, int instanceCount);
    void drawIndexedIndirect(GpuBufferSlice indirectBuffer, int stride);
    <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer indexBuffer, IndexType indexType,
            Collection<String> attributeNames, T uniformDefaults);
    void draw(int first, int count, int baseVertex, int baseInstance);
    void multiDraw(IntBuffer firstVertices, int firstInstance, int instanceCount, int vertexCount);
    void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int instanceCount);
    void drawIndirect(GpuBufferSlice indirectBuffer, int stride);
    @Override
    void close();

    record Draw<T>(int slot, GpuBuffer vertexBuffer, GpuBuffer indexBuffer, IndexType indexType, int firstIndex,
            int indexCount, Consumer<T> uniformUploaderConsumer) {
    }

    // The pass the stand-in device hands out: it records nothing and draws nothing.
    final class Idle implements RenderPass {
        public Idle(RenderPassDescriptor descriptor) { }
        public void pushDebugGroup(Supplier<String> label) {}
        public void popDebugGroup() {}
        public void writeTimestamp(GpuQueryPool pool, int index) {}
        public void setPipeline(CompiledRenderPipeline pipeline) {}
        public void setUniform(String name, GpuTextureView view, GpuSampler sampler) {}
        public void setUniform(String name, GpuBuffer buffer) {}
        public void setUniform(String name, GpuBufferSlice slice) {}
        public void pushConstants(ByteBuffer data) {}
        public void enableScissor(int x, int y, int width, int height) {}
        public void disableScissor() {}
        public void setViewport(int x, int y, int width, int height) {}
        public void setVertexBuffer(int slot, GpuBufferSlice buffer) {}
        public void setIndexBuffer(GpuBuffer buffer, IndexType type) {}
        public void drawIndexed(int count, int instances, int firstIndex, int baseVertex, int firstInstance) {}
        public void multiDrawIndexed(IntBuffer firstIndices, int firstVertex, int vertexCount, int instanceCount) {}
        public void multiDrawIndexed(PointerBuffer p, IntBuffer counts, IntBuffer baseVertices, int instanceCount) {}
        public void drawIndexedIndirect(GpuBufferSlice indirectBuffer, int stride) {}
        public <T> void drawMultipleIndexed(Collection<Draw<T>> draws, GpuBuffer indexBuffer, IndexType indexType,
                Collection<String> attributeNames, T uniformDefaults) {}
        public void draw(int first, int count, int baseVertex, int baseInstance) {}
        public void multiDraw(IntBuffer firstVertices, int firstInstance, int instanceCount, int vertexCount) {}
        public void multiDraw(IntBuffer firstVertices, IntBuffer vertexCounts, int instanceCount) {}
        public void drawIndirect(GpuBufferSlice indirectBuffer, int stride) {}
        public void close() {}
    }
}
