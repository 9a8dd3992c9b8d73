// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.function.Supplier;

// A texture is a label and a size; no pixels are kept.
public class GpuTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final int usage;
    private final GpuFormat format;
    private final int width, height, depthOrLayers, mipLevels;
    private boolean closed;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
            int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }

    public String getLabel() { return label.get(); }
    public int usage() { return usage; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return width >> mip; }
    public int getHeight(int mip) { return height >> mip; }

    @Override
    public void close() { closed = true; }
}
