// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import java.util.function.Supplier;

// A texture painted from code: its pixels live in a NativeImage; upload() counts the uploads.
public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        pixels = new NativeImage(width, height, clear);
        texture = RenderSystem.getDevice().createTexture(label, 5, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }

    public NativeImage getPixels() { return pixels; }

    public void upload() { uploads++; }
}
