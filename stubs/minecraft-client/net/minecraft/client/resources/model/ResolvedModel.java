// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;

// A model with its parents resolved; the stand-in keeps its textures and its baked quads.
public record ResolvedModel(Identifier id, TextureSlots textures, QuadCollection geometry) {
    public TextureSlots getTopTextureSlots() { return textures; }

    public QuadCollection bakeTopGeometry(TextureSlots slots, ModelBaker baker, BlockModelRotation rotation) { return geometry; }
}
