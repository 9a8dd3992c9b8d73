// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

// A colour texture and an optional depth texture of one size.
public class RenderTarget {
    public int width, height;
    protected final String label;
    protected final GpuFormat depthFormat;
    protected GpuTexture colorTexture, depthTexture;
    protected GpuTextureView colorTextureView, depthTextureView;

    public RenderTarget(String label, int width, int height, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.depthFormat = depthFormat;
        createBuffers(width, height, colorFormat);
    }

    protected void createBuffers(int width, int height, GpuFormat colorFormat) {
        this.width = width;
        this.height = height;
        var device = RenderSystem.getDevice();
        colorTexture = device.createTexture(() -> label + " / Color", 15, colorFormat, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        if (depthFormat != null) {
            depthTexture = device.createTexture(() -> label + " / Depth", 15, depthFormat, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    /**
     * Closes the textures and views but leaves the fields set, so the getters still return closed
     * objects; Minecraft's RenderTarget also sets each field back to null.
     */
    public void destroyBuffers() {
        if (colorTextureView != null) colorTextureView.close();
        if (colorTexture != null) colorTexture.close();
        if (depthTextureView != null) depthTextureView.close();
        if (depthTexture != null) depthTexture.close();
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
