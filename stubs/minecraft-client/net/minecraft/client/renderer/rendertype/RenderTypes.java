// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

// Vanilla render types the code and the stand-ins use.
public final class RenderTypes {
    private static final RenderType LIGHTNING = RenderType.create("lightning",
            RenderSetup.builder(RenderPipelines.LIGHTNING).sortOnUpload().createRenderSetup());
    private static final RenderType DRAGON_RAYS = RenderType.create("dragon_rays",
            RenderSetup.builder(RenderPipelines.LIGHTNING).createRenderSetup());
    private static final RenderType LINES = RenderType.create("lines", RenderSetup.builder(RenderPipelines.LINES).createRenderSetup());
    private static final Identifier FONT = Identifier.withDefaultNamespace("font/default");
    private static final RenderType TEXT = RenderType.create("text",
            RenderSetup.builder(RenderPipelines.GUI_TEXTURED).withTexture("Sampler0", FONT).useLightmap().createRenderSetup());
    /**
     * Built exactly like TEXT here; Minecraft gives see-through text its own pipeline that skips
     * depth testing.
     */
    private static final RenderType TEXT_SEE_THROUGH = RenderType.create("text_see_through",
            RenderSetup.builder(RenderPipelines.GUI_TEXTURED).withTexture("Sampler0", FONT).useLightmap().createRenderSetup());

    private RenderTypes() {}

    public static RenderType lightning() { return LIGHTNING; }
    public static RenderType dragonRays() { return DRAGON_RAYS; }
    public static RenderType lines() { return LINES; }
    public static RenderType text() { return TEXT; }
    public static RenderType textSeeThrough() { return TEXT_SEE_THROUGH; }

    /**
     * Makes a new RenderType on each call; Minecraft memoizes one per texture.
     */
    public static RenderType entityCutout(Identifier texture) {
        return RenderType.create("entity_cutout", RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_CULL)
                .withTexture("Sampler0", texture).useLightmap().useOverlay().affectsCrumbling().createRenderSetup());
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return RenderType.create("entity_translucent", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                .withTexture("Sampler0", texture).useLightmap().useOverlay().affectsCrumbling().sortOnUpload()
                .createRenderSetup());
    }
}
