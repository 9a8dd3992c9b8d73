// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.function.Supplier;
import org.joml.Vector4fc;

// Commands are accepted and do nothing; a copy to a buffer runs its callback at once.
public class CommandEncoder {
    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        return new RenderPass.Idle(descriptor);
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clear) {
        return createRenderPass(RenderPassDescriptor.builder(label).withColorAttachment(color).build());
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {}

    public void clearDepthTexture(GpuTexture texture, double depth) {}

    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc value, GpuTexture depth, double depthValue) {}

    public void copyTextureToBuffer(GpuTexture source, GpuBuffer target, long offset, Runnable done, int mipLevel) {
        done.run();
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture target, int mip, int dx, int dy, int sx, int sy,
            int width, int height) {}

}
