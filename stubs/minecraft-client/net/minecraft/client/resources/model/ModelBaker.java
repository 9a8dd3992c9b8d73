// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.resources.Identifier;

// Resolves models by id; unknown ones come back empty (no textures, no quads).
public class ModelBaker {
    private final Map<Identifier, ResolvedModel> models = new HashMap<>();

    public ResolvedModel getModel(Identifier id) {
        return models.computeIfAbsent(id, i -> new ResolvedModel(i, TextureSlots.EMPTY, QuadCollection.EMPTY));
    }
}
