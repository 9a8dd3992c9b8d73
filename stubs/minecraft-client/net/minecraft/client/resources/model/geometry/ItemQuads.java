// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

// An item layer's quads.
public record ItemQuads(List<BakedQuad> all) {
    public static final ItemQuads EMPTY = new ItemQuads(List.of());

    public static ItemQuads split(List<BakedQuad> quads) { return new ItemQuads(List.copyOf(quads)); }
}
