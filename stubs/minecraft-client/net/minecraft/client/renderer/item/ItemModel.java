// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.item;

public interface ItemModel {
    public static class BakingContext {
    }
    public static interface Unbaked {
    }
}
