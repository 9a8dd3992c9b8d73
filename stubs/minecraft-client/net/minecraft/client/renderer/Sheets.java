// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.TextureAtlas;

// Render types over the block and item atlases.
public final class Sheets {
    private static final RenderType CUTOUT_BLOCK_ITEM = RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType CUTOUT_ITEM = RenderTypes.entityCutout(TextureAtlas.LOCATION_ITEMS);
    private static final RenderType TRANSLUCENT_BLOCK_ITEM = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    private static final RenderType TRANSLUCENT_ITEM = RenderTypes.entityTranslucent(TextureAtlas.LOCATION_ITEMS);

    private Sheets() {}

    public static RenderType cutoutBlockItemSheet() { return CUTOUT_BLOCK_ITEM; }
    public static RenderType cutoutItemSheet() { return CUTOUT_ITEM; }
    public static RenderType translucentBlockItemSheet() { return TRANSLUCENT_BLOCK_ITEM; }
    public static RenderType translucentItemSheet() { return TRANSLUCENT_ITEM; }
    public static RenderType cutoutBlockItemGlintSheet() { return CUTOUT_BLOCK_ITEM; }
    public static RenderType cutoutItemGlintSheet() { return CUTOUT_ITEM; }
    public static RenderType cutoutBlockItemGlintSpecialSheet() { return CUTOUT_BLOCK_ITEM; }
    public static RenderType cutoutItemGlintSpecialSheet() { return CUTOUT_ITEM; }
    public static RenderType translucentBlockItemGlintSheet() { return TRANSLUCENT_BLOCK_ITEM; }
    public static RenderType translucentItemGlintSheet() { return TRANSLUCENT_ITEM; }
    public static RenderType translucentBlockItemGlintSpecialSheet() { return TRANSLUCENT_BLOCK_ITEM; }
    public static RenderType translucentItemGlintSpecialSheet() { return TRANSLUCENT_ITEM; }
}
