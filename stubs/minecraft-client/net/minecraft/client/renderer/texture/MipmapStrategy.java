// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.texture;

public enum MipmapStrategy {
    AUTO, MEAN, CUTOUT, STRICT_CUTOUT, DARK_CUTOUT
}
