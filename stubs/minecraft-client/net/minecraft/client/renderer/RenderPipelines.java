// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

// The vanilla pipelines and snippets the mod builds on (descriptions only).
public final class RenderPipelines {
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder(GLOBALS_SNIPPET)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader("core/entity").withFragmentShader("core/entity").withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.ENTITY).buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET = RenderPipeline.builder(ENTITY_SNIPPET)
            .withShaderDefine("EMISSIVE").buildSnippet();
    public static final RenderPipeline.Snippet ITEM_SNIPPET = RenderPipeline.builder(ENTITY_SNIPPET)
            .withVertexShader("core/item").withFragmentShader("core/item").buildSnippet();
    public static final RenderPipeline.Snippet BEACON_BEAM_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader("core/rendertype_beacon_beam").withFragmentShader("core/rendertype_beacon_beam")
            .withVertexBinding(0, DefaultVertexFormat.BLOCK).buildSnippet();
    public static final RenderPipeline.Snippet LIGHTNING_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader("core/rendertype_lightning").withFragmentShader("core/rendertype_lightning")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR).buildSnippet();
    public static final RenderPipeline.Snippet GUI_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader("core/gui").withFragmentShader("core/gui").withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).buildSnippet();
    public static final RenderPipeline.Snippet GUI_TEXTURED_SNIPPET = RenderPipeline.builder(MATRICES_FOG_SNIPPET)
            .withVertexShader("core/position_tex_color").withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0).withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).buildSnippet();
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withVertexShader("core/screenquad").withPrimitiveTopology(PrimitiveTopology.TRIANGLES).buildSnippet();

    public static final RenderPipeline GUI = RenderPipeline.builder(GUI_SNIPPET).withLocation(id("pipeline/gui")).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(id("pipeline/gui_textured")).build();
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(id("pipeline/gui_textured_premultiplied_alpha"))
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA)).build();
    public static final RenderPipeline GUI_OPAQUE_TEXTURED_BACKGROUND = RenderPipeline.builder(GUI_TEXTURED_SNIPPET)
            .withLocation(id("pipeline/gui_opaque_textured_background")).withColorTargetState(ColorTargetState.DEFAULT).build();
    public static final RenderPipeline ENTITY_CUTOUT_CULL = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(id("pipeline/entity_cutout_cull")).withShaderDefine("ALPHA_CUTOUT", 0.1F).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET)
            .withLocation(id("pipeline/entity_translucent")).withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build();
    public static final RenderPipeline LIGHTNING = RenderPipeline.builder(LIGHTNING_SNIPPET)
            .withLocation(id("pipeline/lightning")).withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING)).build();
    /**
     * No shaders are set on LINES here, while the game's line pipelines use the rendertype_lines
     * shaders.
     */
    public static final RenderPipeline LINES = RenderPipeline.builder(MATRICES_FOG_SNIPPET).withLocation(id("pipeline/lines"))
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH).withPrimitiveTopology(PrimitiveTopology.LINES)
            .build();

    private RenderPipelines() {}

    private static Identifier id(String path) { return Identifier.withDefaultNamespace(path); }
}
