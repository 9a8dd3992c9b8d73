/*
 * Defines the mod's render pipelines and the render types that draw with them, all as static
 * fields built during class initialization. Each pipeline starts from a vanilla RenderPipelines
 * snippet and overrides its location, blend, culling, depth state, shaders or defines. Render
 * types then pair a pipeline with a texture and flags for lightmap, overlay, crumbling, upload
 * sorting and outline. Per-texture render types are Util.memoize functions, so each texture
 * Identifier yields one cached RenderType per function. ALL lists all 18 pipelines, and
 * PACK_PROGRAMS pairs 13 of them with a pack program and a shadow program name for ShaderStyles;
 * because Java forbids forward references in static initializers, each field may only use fields
 * declared above it.
 */
package com.melvinia.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Glow render layers and pipelines.
 *
 * <p>Custom {@link RenderPipeline}s are built from
 * {@link net.minecraft.client.renderer.RenderPipelines} snippets and wrapped in
 * {@link RenderType}s; {@link #PACK_PROGRAMS} names the pack program each
 * pipeline is drawn with.
 */
public final class GlowLayers {
	/**
	 * Equals 0xF000F0, which puts 240 in both the low and high 16-bit halves; this is the
	 * packed-light value Minecraft uses for full block light and full sky light.
	 */
	public static final int FULL_LIGHT = 15728880;

	/**
	 * Every pipeline location and mod shader id in this class lives in the "melvinia"
	 * namespace. The path must use only characters Identifier accepts.
	 */
	private static Identifier id(String path) {
		// Callers put a folder prefix in the path: "pipeline/" for pipeline locations and "core/"
		// for shader ids. For example, id("core/see_through") gives melvinia:core/see_through.
		return Identifier.fromNamespaceAndPath("melvinia", path);
	}

	// Shared depth state: GREATER_THAN_OR_EQUAL test, no depth writes
	private static final DepthStencilState TEST_NO_WRITE =
			new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

	/** Entity cutout, no backface cull. */
	private static final RenderPipeline ENTITY_CUTOUT_NO_CULL = RenderPipeline
			.builder(RenderPipelines.ENTITY_SNIPPET)
			.withLocation(id("pipeline/entity_cutout_no_cull"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(ColorTargetState.DEFAULT)
			.withCull(false)
			.build();

	/** Entity pipeline, alpha-blended, no backface cull. */
	private static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline
			.builder(RenderPipelines.ENTITY_SNIPPET)
			.withLocation(id("pipeline/entity_translucent"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.build();

	/** Emissive entity pipeline, alpha-blended, no depth write. */
	private static final RenderPipeline ENTITY_TRANSLUCENT_EMISSIVE = RenderPipeline
			.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
			.withLocation(id("pipeline/entity_translucent_emissive"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Entity pipeline, alpha-blended, no depth write. */
	private static final RenderPipeline ENTITY_COLOR_ONLY = RenderPipeline
			.builder(RenderPipelines.ENTITY_SNIPPET)
			.withLocation(id("pipeline/entity_color_only"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Entity pipeline, additive: lightning blend, no depth write. */
	private static final RenderPipeline ENTITY_ADDITIVE = RenderPipeline
			.builder(RenderPipelines.ENTITY_SNIPPET)
			.withLocation(id("pipeline/entity_additive"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Emissive entity pipeline, additive: lightning blend, no depth write. */
	private static final RenderPipeline EMISSIVE_ADDITIVE = RenderPipeline
			.builder(RenderPipelines.ENTITY_EMISSIVE_SNIPPET)
			.withLocation(id("pipeline/emissive_additive"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withBindGroupLayout(BindGroupLayouts.SAMPLER1)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Beacon-beam film: alpha-blended, no depth write. */
	private static final RenderPipeline BEAM_FILM = RenderPipeline
			.builder(RenderPipelines.BEACON_BEAM_SNIPPET)
			.withLocation(id("pipeline/beam_film"))
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Beacon-beam glow: lightning blend, no depth write. */
	private static final RenderPipeline BEAM_ADDITIVE = RenderPipeline
			.builder(RenderPipelines.BEACON_BEAM_SNIPPET)
			.withLocation(id("pipeline/beam_additive"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Beacon-beam glow with plain POSITION_TEX_COLOR vertices. */
	private static final RenderPipeline BEAM_ADDITIVE_PLAIN = RenderPipeline
			.builder(RenderPipelines.BEACON_BEAM_SNIPPET)
			.withLocation(id("pipeline/beam_additive_plain"))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withCull(false)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Lightning snippet, lightning blend, no depth write. */
	private static final RenderPipeline LIGHT_PIPELINE = RenderPipeline
			.builder(RenderPipelines.LIGHTNING_SNIPPET)
			.withLocation(id("pipeline/light"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/**
	 * Unlike most render types here, this is one shared instance with no texture bound.
	 * LIGHT_PIPELINE never calls withCull(false), so it keeps whatever culling LIGHTNING_SNIPPET
	 * sets. sortOnUpload has the buffered geometry sorted before upload, which sets the order in
	 * which these non-depth-writing quads blend.
	 */
	public static final RenderType LIGHT = RenderType.create("melvinia_light",
			RenderSetup.builder(LIGHT_PIPELINE).sortOnUpload().createRenderSetup());

	/** Entity shader with EMISSIVE / NO_OVERLAY / NO_CARDINAL_LIGHTING, additive blend, no depth write. */
	private static final RenderPipeline EYES_ADDITIVE = RenderPipeline
			.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
			.withLocation(id("pipeline/eyes_additive"))
			.withVertexShader("core/entity")
			.withFragmentShader("core/entity")
			.withShaderDefine("EMISSIVE")
			.withShaderDefine("NO_OVERLAY")
			.withShaderDefine("NO_CARDINAL_LIGHTING")
			.withBindGroupLayout(BindGroupLayouts.SAMPLER0)
			.withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
			.withVertexBinding(0, DefaultVertexFormat.ENTITY)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withDepthStencilState(TEST_NO_WRITE)
			.build();

	/** Beacon-beam glow, see-through: depth test always passes, no depth write. */
	private static final RenderPipeline BEAM_ADDITIVE_OVERLAY = RenderPipeline
			.builder(RenderPipelines.BEACON_BEAM_SNIPPET)
			.withLocation(id("pipeline/beam_additive_overlay"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.withCull(false)
			.withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
			.build();

	/** GUI pipeline with lightning blend. */
	public static final RenderPipeline GUI_ADDITIVE = RenderPipeline
			.builder(RenderPipelines.GUI_SNIPPET)
			.withLocation(id("pipeline/gui_additive"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.build();

	/** GUI quad without backface cull. */
	public static final RenderPipeline GUI_NO_CULL = RenderPipeline
			.builder(RenderPipelines.GUI_SNIPPET)
			.withLocation(id("pipeline/gui_no_cull"))
			.withCull(false)
			.build();

	/** GUI quad with default depth testing. */
	public static final RenderPipeline GUI_DEPTH = RenderPipeline
			.builder(RenderPipelines.GUI_SNIPPET)
			.withLocation(id("pipeline/gui_depth"))
			.withDepthStencilState(DepthStencilState.DEFAULT)
			.build();

	/** Depth-tested GUI render type. */
	public static final RenderType STAGE_INK = RenderType.create("melvinia_stage_ink",
			RenderSetup.builder(GUI_DEPTH).createRenderSetup());

	/** {@code GUI_TEXTURED} variant of {@link #GUI_ADDITIVE}. */
	public static final RenderPipeline GUI_TEXTURED_ADDITIVE = RenderPipeline
			.builder(RenderPipelines.GUI_TEXTURED_SNIPPET)
			.withLocation(id("pipeline/gui_textured_additive"))
			.withColorTargetState(new ColorTargetState(BlendFunction.LIGHTNING))
			.build();

	/**
	 * Uses the vanilla ENTITY_CUTOUT_CULL pipeline, so back faces are culled here, unlike the
	 * mod's no-cull cutout. Nearest filtering with mipmaps and repeat wrapping keeps texels sharp
	 * on tiled block faces. Util.memoize returns one RenderType per texture Identifier, and every
	 * instance shares the name "melvinia_stage_block".
	 */
	public static final Function<Identifier, RenderType> STAGE_BLOCK = Util.memoize(texture ->
			RenderType.create("melvinia_stage_block",
					RenderSetup.builder(RenderPipelines.ENTITY_CUTOUT_CULL)
							.withTexture("Sampler0", texture,
									sampler(AddressMode.REPEAT, FilterMode.NEAREST, FilterMode.NEAREST, true))
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** Color-only entity layer with a linear, repeating sampler. */
	public static final Function<Identifier, RenderType> PANE = Util.memoize(texture ->
			RenderType.create("melvinia_pane",
					RenderSetup.builder(ENTITY_COLOR_ONLY)
							.withTexture("Sampler0", texture,
									sampler(AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR, false))
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** Additive variant: {@code ENTITY_ADDITIVE} base, same sampler + properties as {@link #PANE}. */
	public static final Function<Identifier, RenderType> PANE_ADD = Util.memoize(texture ->
			RenderType.create("melvinia_pane_add",
					RenderSetup.builder(ENTITY_ADDITIVE)
							.withTexture("Sampler0", texture,
									sampler(AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR, false))
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** Color-only entity layer, sorted on upload. */
	public static final Function<Identifier, RenderType> TRANSLUCENT = Util.memoize(texture ->
			RenderType.create("melvinia_glow_translucent",
					RenderSetup.builder(ENTITY_COLOR_ONLY)
							.withTexture("Sampler0", texture)
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Has no useLightmap(), unlike TRANSLUCENT, so brightness does not follow world light. It uses
	 * the same pipeline and flags as ENTITY_TRANSLUCENT_EMISSIVE_LAYER but has its own memoize
	 * cache and name, so the same texture gives a different RenderType object from each.
	 */
	public static final Function<Identifier, RenderType> EMISSIVE = Util.memoize(texture ->
			RenderType.create("melvinia_glow_emissive",
					RenderSetup.builder(ENTITY_TRANSLUCENT_EMISSIVE)
							.withTexture("Sampler0", texture)
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Same as EMISSIVE except that sortOnUpload() is left out. Quads therefore blend in the order
	 * callers submit them, and a caller that needs back-to-front blending must submit in that
	 * order itself.
	 */
	public static final Function<Identifier, RenderType> EMISSIVE_ORDERED = Util.memoize(texture ->
			RenderType.create("melvinia_glow_emissive_ordered",
					RenderSetup.builder(ENTITY_TRANSLUCENT_EMISSIVE)
							.withTexture("Sampler0", texture)
							.useOverlay()
							.affectsCrumbling()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * This field is assigned while GlowLayers is initialized, so touch() also runs this
	 * ShaderStyles.style call. Reading SiphonHulls.PIPELINE starts that class's initialization
	 * first if it has not run yet.
	 */
	public static final ShaderStyles.Handle NUMEN_SIPHON = ShaderStyles.style("numen_siphon", SiphonHulls.PIPELINE);

	/**
	 * Built the same way as NUMEN_SIPHON, with the name "stage_maelstrom" and StageMaelstrom's
	 * pipeline, and also created during this class's static initialization.
	 */
	public static final ShaderStyles.Handle STAGE_MAELSTROM = ShaderStyles.style("stage_maelstrom", StageMaelstrom.PIPELINE);

	/** Like {@link #TRANSLUCENT}, but not sorted on upload. */
	public static final Function<Identifier, RenderType> TRANSLUCENT_DRAWN = Util.memoize(texture ->
			RenderType.create("melvinia_glow_translucent_drawn",
					RenderSetup.builder(ENTITY_COLOR_ONLY)
							.withTexture("Sampler0", texture)
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** World-mesh cutout, no backface cull. */
	private static final Function<Identifier, RenderType> ENTITY_CUTOUT_NO_CULL_LAYER = Util.memoize(texture ->
			RenderType.create("melvinia_entity_cutout_no_cull",
					RenderSetup.builder(ENTITY_CUTOUT_NO_CULL)
							.withTexture("Sampler0", texture)
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** Translucent world-mesh layer. */
	private static final Function<Identifier, RenderType> ENTITY_TRANSLUCENT_LAYER = Util.memoize(texture ->
			RenderType.create("melvinia_entity_translucent",
					RenderSetup.builder(ENTITY_TRANSLUCENT)
							.withTexture("Sampler0", texture)
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** World-mesh emissive alpha. */
	private static final Function<Identifier, RenderType> ENTITY_TRANSLUCENT_EMISSIVE_LAYER = Util.memoize(texture ->
			RenderType.create("melvinia_entity_translucent_emissive",
					RenderSetup.builder(ENTITY_TRANSLUCENT_EMISSIVE)
							.withTexture("Sampler0", texture)
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Public entry point to the private memoized layer. Repeated calls with an equal Identifier
	 * return the cached RenderType instead of building a new one.
	 */
	public static RenderType entityCutoutNoCull(Identifier texture) {
		return ENTITY_CUTOUT_NO_CULL_LAYER.apply(texture);
	}

	/**
	 * Returns the cached alpha-blended, lightmapped, upload-sorted layer for the texture. It has
	 * backface culling off, because ENTITY_TRANSLUCENT sets withCull(false).
	 */
	public static RenderType entityTranslucent(Identifier texture) {
		return ENTITY_TRANSLUCENT_LAYER.apply(texture);
	}

	/**
	 * Returns the cached emissive layer for the texture. This layer has no lightmap, and because
	 * of TEST_NO_WRITE it tests depth but never writes it.
	 */
	public static RenderType entityTranslucentEmissive(Identifier texture) {
		return ENTITY_TRANSLUCENT_EMISSIVE_LAYER.apply(texture);
	}

	/** No-op; calling it forces this class's static initialization. */
	public static void touch() {}

	/**
	 * Pairs EMISSIVE_ADDITIVE with the linear, repeating, non-mipmapped sampler. There is no
	 * lightmap, and lightning blending adds color, so overlapping quads get brighter whatever
	 * order they are drawn in.
	 */
	public static final Function<Identifier, RenderType> GLOOM_LIGHT = Util.memoize(texture ->
			RenderType.create("melvinia_gloom_light",
					RenderSetup.builder(EMISSIVE_ADDITIVE)
							.withTexture("Sampler0", texture,
									sampler(AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR, false))
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Shares the sampler and flags with GLOOM_LIGHT. The differences are the pipeline, which uses
	 * translucent blending instead of lightning blending, and the render type name, so body and
	 * light layers for one texture stay separate.
	 */
	public static final Function<Identifier, RenderType> GLOOM_BODY = Util.memoize(texture ->
			RenderType.create("melvinia_gloom_body",
					RenderSetup.builder(ENTITY_TRANSLUCENT_EMISSIVE)
							.withTexture("Sampler0", texture,
									sampler(AddressMode.REPEAT, FilterMode.LINEAR, FilterMode.LINEAR, false))
							.useOverlay()
							.affectsCrumbling()
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Draws on BEAM_FILM with no lightmap, overlay or crumbling. Output is only the textured,
	 * alpha-blended beacon-beam shading, which is tested against depth but never written to it.
	 */
	public static final Function<Identifier, RenderType> FILM = Util.memoize(texture ->
			RenderType.create("melvinia_glow_film",
					RenderSetup.builder(BEAM_FILM)
							.withTexture("Sampler0", texture)
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Same flags as FILM, but built on BEAM_ADDITIVE, whose lightning blend adds to the color
	 * already drawn instead of mixing with it by alpha.
	 */
	public static final Function<Identifier, RenderType> ADDITIVE = Util.memoize(texture ->
			RenderType.create("melvinia_glow_additive",
					RenderSetup.builder(BEAM_ADDITIVE)
							.withTexture("Sampler0", texture)
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Built on BEAM_ADDITIVE_PLAIN, whose vertex binding is POSITION_TEX_COLOR. Vertices sent to
	 * this layer therefore carry only position, texture coordinates and color, and none of the
	 * other attributes the beacon-beam snippet would bind.
	 */
	public static final Function<Identifier, RenderType> ADDITIVE_AFTER_PACK = Util.memoize(texture ->
			RenderType.create("melvinia_glow_additive_after_pack",
					RenderSetup.builder(BEAM_ADDITIVE_PLAIN)
							.withTexture("Sampler0", texture)
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Uses BlendFunction.ADDITIVE, not LIGHTNING like the other additive layers. It also has no
	 * setOutline call and no lightmap or overlay. Vertices still use the full ENTITY format that
	 * EYES_ADDITIVE binds, drawn as QUADS.
	 */
	public static final Function<Identifier, RenderType> EYES = Util.memoize(texture ->
			RenderType.create("melvinia_eyes",
					RenderSetup.builder(EYES_ADDITIVE)
							.withTexture("Sampler0", texture)
							.sortOnUpload()
							.createRenderSetup()));

	/**
	 * BEAM_ADDITIVE_OVERLAY's depth test is ALWAYS_PASS and it writes no depth, so this glow draws
	 * on top of geometry that is nearer to the camera and never hides what is drawn after it.
	 */
	public static final Function<Identifier, RenderType> ADDITIVE_OVERLAY = Util.memoize(texture ->
			RenderType.create("melvinia_glow_additive_overlay",
					RenderSetup.builder(BEAM_ADDITIVE_OVERLAY)
							.withTexture("Sampler0", texture)
							.sortOnUpload()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/**
	 * Points to the same function object as ADDITIVE_OVERLAY, so both names share one memoize
	 * cache. The same texture gives the identical RenderType through either name.
	 */
	public static final Function<Identifier, RenderType> ADDITIVE_SEE_THROUGH = ADDITIVE_OVERLAY;

	/** Item pipeline with alpha cutout and the mod's {@code item_opaque} fragment shader. */
	private static final RenderPipeline ITEM_CUTOUT_OPAQUE = RenderPipeline
			.builder(RenderPipelines.ITEM_SNIPPET)
			.withLocation(id("pipeline/item_cutout_opaque"))
			.withFragmentShader(id("core/item_opaque"))
			.withShaderDefine("ALPHA_CUTOUT", 0.1f)
			.withColorTargetState(ColorTargetState.DEFAULT)
			.build();

	/** Render type over {@link #ITEM_CUTOUT_OPAQUE}. */
	public static final Function<Identifier, RenderType> ITEM_OPAQUE = Util.memoize(texture ->
			RenderType.create("melvinia_item_cutout_opaque",
					RenderSetup.builder(ITEM_CUTOUT_OPAQUE)
							.withTexture("Sampler0", texture)
							.useLightmap()
							.useOverlay()
							.affectsCrumbling()
							.setOutline(RenderSetup.OutlineProperty.AFFECTS_OUTLINE)
							.createRenderSetup()));

	/** Vanilla {@code position_color} quads with the {@code see_through} fragment shader and no depth state. */
	private static final RenderPipeline SEE_THROUGH_QUADS = RenderPipeline
			.builder(RenderPipelines.GLOBALS_SNIPPET)
			.withBindGroupLayout(BindGroupLayouts.PROJECTION)
			.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
			.withLocation(id("pipeline/see_through_quads"))
			.withVertexShader("core/position_color")
			.withFragmentShader(id("core/see_through"))
			.withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
			.withPrimitiveTopology(PrimitiveTopology.QUADS)
			.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
			.withDepthStencilState(Optional.empty())
			.build();

	/**
	 * One shared layer with no texture, lightmap or overlay, since its quads carry only position
	 * and color. Sorting on upload orders these translucent quads, and Optional.empty() leaves the
	 * pipeline with no depth state.
	 */
	private static final RenderType SEE_THROUGH_QUADS_LAYER =
			RenderType.create("melvinia_see_through_quads",
					RenderSetup.builder(SEE_THROUGH_QUADS)
							.sortOnUpload()
							.createRenderSetup());

	/**
	 * Returns the same instance on every call. The method takes no texture because this layer
	 * samples none.
	 */
	public static RenderType textBackgroundSeeThrough() {
		return SEE_THROUGH_QUADS_LAYER;
	}

	/** Every pipeline this class defines. */
	public static final List<RenderPipeline> ALL = List.of(
			LIGHT_PIPELINE, GUI_ADDITIVE, GUI_TEXTURED_ADDITIVE, GUI_NO_CULL, GUI_DEPTH,
			ENTITY_COLOR_ONLY, ENTITY_ADDITIVE, EMISSIVE_ADDITIVE, BEAM_FILM, BEAM_ADDITIVE, BEAM_ADDITIVE_PLAIN,
			EYES_ADDITIVE, BEAM_ADDITIVE_OVERLAY, ITEM_CUTOUT_OPAQUE, ENTITY_CUTOUT_NO_CULL, ENTITY_TRANSLUCENT,
			ENTITY_TRANSLUCENT_EMISSIVE, SEE_THROUGH_QUADS);

	/** Pack program and shadow program used for each pipeline. */
	static final List<ShaderStyles.PackProgram> PACK_PROGRAMS = List.of(
			new ShaderStyles.PackProgram(ENTITY_CUTOUT_NO_CULL, "ENTITIES", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(ITEM_CUTOUT_OPAQUE, "ENTITIES", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(ENTITY_TRANSLUCENT, "ENTITIES_TRANSLUCENT", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(ENTITY_COLOR_ONLY, "ENTITIES_TRANSLUCENT", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(ENTITY_TRANSLUCENT_EMISSIVE, "EMISSIVE_ENTITIES", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(EMISSIVE_ADDITIVE, "EMISSIVE_ENTITIES", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(ENTITY_ADDITIVE, "EMISSIVE_ENTITIES", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(EYES_ADDITIVE, "EMISSIVE_ENTITIES", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(BEAM_FILM, "BEACON_BEAM", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(BEAM_ADDITIVE, "BEACON_BEAM", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(BEAM_ADDITIVE_OVERLAY, "BEACON_BEAM", "SHADOW_ENTITIES"),
			new ShaderStyles.PackProgram(LIGHT_PIPELINE, "BEACON_BEAM", "SHADOW_LIGHTNING"),
			new ShaderStyles.PackProgram(SEE_THROUGH_QUADS, "ENTITIES_TRANSLUCENT", "SHADOW_ENTITIES"));

	/**
	 * Returns a Supplier, so the sampler-cache lookup runs only when get() is called, not when a
	 * render type is built here. The one addressMode is passed for both axes, so REPEAT wraps U
	 * and V alike. For example, sampler(REPEAT, NEAREST, NEAREST, true) asks for sharp texels,
	 * mipmaps and repeat wrapping in both directions.
	 */
	private static Supplier<GpuSampler> sampler(AddressMode addressMode, FilterMode minFilter, FilterMode magFilter, boolean useMipmaps) {
		return () -> RenderSystem.getSamplerCache().getSampler(addressMode, addressMode, minFilter, magFilter, useMipmaps);
	}

	/**
	 * Private constructor so that no instances can be made; every member is static and set up
	 * during class initialization.
	 */
	private GlowLayers() {}
}
