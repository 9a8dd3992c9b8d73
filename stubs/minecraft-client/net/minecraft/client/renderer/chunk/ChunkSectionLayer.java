// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT, TRIPWIRE;

    public boolean translucent() { return this == TRANSLUCENT || this == TRIPWIRE; }
}
