// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

// Sprites are placed on a 64x64 grid of cells in the order they are first asked for.
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    public static final Identifier LOCATION_ITEMS = Identifier.withDefaultNamespace("textures/atlas/items.png");
    public static final Identifier LOCATION_PARTICLES = Identifier.withDefaultNamespace("textures/atlas/particles.png");
    private static final int CELLS = 64;
    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(Identifier location) { this.location = location; }

    public TextureAtlasSprite getSprite(Identifier name) {
        return sprites.computeIfAbsent(name, n -> {
            int i = sprites.size(), cx = i % CELLS, cy = i / CELLS % CELLS;
            float s = 1F / CELLS;
            return new TextureAtlasSprite(location, n, cx * 16, cy * 16, cx * s, (cx + 1) * s, cy * s, (cy + 1) * s);
        });
    }
}
