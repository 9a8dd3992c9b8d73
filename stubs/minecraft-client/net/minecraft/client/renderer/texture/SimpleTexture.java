// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import net.minecraft.resources.Identifier;

// A texture loaded by id; the stand-in gives it a 16x16 GPU texture and reads no file.
public class SimpleTexture extends AbstractTexture {
    public SimpleTexture(Identifier location) {
        texture = RenderSystem.getDevice().createTexture(location::toString, 5, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
    }
}
