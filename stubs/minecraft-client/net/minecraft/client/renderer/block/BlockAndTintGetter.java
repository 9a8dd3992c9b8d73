// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.block;

// Where block models read their neighbours and tints from (the client level).
public interface BlockAndTintGetter {
}
