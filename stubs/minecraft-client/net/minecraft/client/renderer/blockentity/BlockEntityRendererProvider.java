// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRendererProvider<T, U> {
    public static class Context {
    }
}
