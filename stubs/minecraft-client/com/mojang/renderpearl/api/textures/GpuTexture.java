// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.function.Supplier;

// A texture is a label and a size; no pixels are kept.
public class GpuTexture implements AutoCloseable {
    private final GpuFormat format;
    private final int width, height;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }

    @Override
    public void close() { }
}
