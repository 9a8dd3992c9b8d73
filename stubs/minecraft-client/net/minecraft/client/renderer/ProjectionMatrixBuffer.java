// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4f;

public class ProjectionMatrixBuffer {
    private final GpuBuffer buffer;

    public ProjectionMatrixBuffer(String label) {
        buffer = RenderSystem.getDevice().createBuffer(() -> label, 128, 64);
    }

    public GpuBufferSlice getBuffer(Matrix4f matrix) {
        matrix.get(buffer.data());
        return buffer.slice();
    }

    public GpuBufferSlice getBuffer(Projection projection) { return getBuffer(projection.getMatrix(new Matrix4f())); }
}
