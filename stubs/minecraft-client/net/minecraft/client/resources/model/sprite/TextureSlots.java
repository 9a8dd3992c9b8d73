// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model.sprite;

import java.util.Map;

// A model's texture variables (#layer0, #particle, ...) mapped to materials.
public record TextureSlots(Map<String, Material> resolved) {
    public static final TextureSlots EMPTY = new TextureSlots(Map.of());

}
