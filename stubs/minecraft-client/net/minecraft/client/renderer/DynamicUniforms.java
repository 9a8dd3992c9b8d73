// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import org.joml.Matrix4fc;

// Each transform written gets its own small buffer holding the matrix.
public class DynamicUniforms {
    public GpuBufferSlice writeTransform(Matrix4fc modelView) {
        var buffer = RenderSystem.getDevice().createBuffer(() -> "Dynamic transforms", 128, 64);
        modelView.get(buffer.data());
        return buffer.slice();
    }
}
