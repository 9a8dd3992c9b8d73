// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.function.Supplier;

// The device makes plain objects; there is no GPU behind it.
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() { return encoder; }

    public DeviceInfo getDeviceInfo() { return new DeviceInfo(true); }

    public record DeviceInfo(boolean isZZeroToOne) {
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
            int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(label, usage, size); }
}
