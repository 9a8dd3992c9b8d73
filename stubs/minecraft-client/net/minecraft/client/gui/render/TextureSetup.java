// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texure0, GpuSampler sampler0) {
    private static final TextureSetup NONE = new TextureSetup(null, null);

    public static TextureSetup noTexture() { return NONE; }

    public static TextureSetup singleTexture(GpuTextureView view, GpuSampler sampler) { return new TextureSetup(view, sampler); }
}
