package com.melvinia.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import org.jspecify.annotations.Nullable;

/**
 * A copy of the level depth that shaders can sample while the real depth is bound as the pass's
 * depth attachment. The copy texture is kept and only remade when the source size or format
 * changes.
 */
public final class SceneCopy {

    private SceneCopy() {}

    private static @Nullable GpuTexture copy;
    private static @Nullable GpuTextureView copyView;

    /** Copies {@code worldDepth} now; no pass may be open on it. Null when it cannot be copied. */
    public static @Nullable GpuTextureView depthNow(GpuTextureView worldDepth) {
        GpuTexture source = worldDepth.texture();
        int w = source.getWidth(0), h = source.getHeight(0);
        if (w <= 0 || h <= 0) return null;
        if (copy == null || copy.getWidth(0) != w || copy.getHeight(0) != h
                || copy.getFormat() != source.getFormat()) {
            if (copyView != null) copyView.close();
            if (copy != null) copy.close();
            // Usage 9 = copy destination + sampled, as the blur's depth target.
            copy = RenderSystem.getDevice().createTexture(() -> "melvinia scene depth copy",
                    9, source.getFormat(), w, h, 1, 1);
            copyView = RenderSystem.getDevice().createTextureView(copy);
        }
        RenderSystem.getDevice().createCommandEncoder()
                .copyTextureToTexture(source, copy, 0, 0, 0, 0, 0, w, h);
        return copyView;
    }

    /**
     * The depth copy for a pass drawing onto a depth target: the pass is left for the copy and
     * reopened. Null for a pass that cannot be left (not a {@link SplitPass}) or has no depth.
     */
    public static @Nullable GpuTextureView depth(RenderPass pass) {
        if (!(pass instanceof SplitPass split) || split.depth() == null) return null;
        GpuTextureView[] out = new GpuTextureView[1];
        split.leave(() -> out[0] = depthNow(split.depth()));
        return out[0];
    }
}
