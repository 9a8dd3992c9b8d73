// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;

    public GpuTextureView(GpuTexture texture) { this.texture = texture; }

    public GpuTexture texture() { return texture; }
    public int getWidth(int mip) { return texture.getWidth(mip); }
    public int getHeight(int mip) { return texture.getHeight(mip); }

    @Override
    public void close() { }
}
