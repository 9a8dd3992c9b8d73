// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

// A sprite's place on its atlas as UV bounds; every sprite of the stand-in atlas covers a 16x16 cell.
public class TextureAtlasSprite {
    private final Identifier atlasLocation, name;
    private final float u0, u1, v0, v1;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name, int x, int y, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public Identifier atlasLocation() { return atlasLocation; }
    public float getU(float f) { return u0 + (u1 - u0) * f; }
    public float getV(float f) { return v0 + (v1 - v0) * f; }
}
