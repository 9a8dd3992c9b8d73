package com.melvinia.client.render;

import com.melvinia.component.ModComponents;
import com.melvinia.sigil.InkPalette;
import com.mojang.math.Transformation;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.dispatch.BlockModelRotation;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.item.CuboidItemModelWrapper;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.client.resources.model.sprite.TextureSlots;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

/**
 * The sigil item model: a background model with the 3x3 rune grid drawn on its front face and,
 * mirrored so it reads from behind, on its back face. Each filled cell draws its glyph sprite
 * from the item atlas, tinted by its ink; empty cells draw nothing. Baked quads are cached per
 * grid contents.
 */
public final class SigilRuneModel implements ItemModel {
    public static final Identifier TYPE = Identifier.fromNamespaceAndPath("melvinia", "sigil_runes");

    /** Cell step and half a rune's width of the grid, in model units. */
    private static final float STEP = 0.171875f,
        HALF = 0.1015625f;
    /** The planes of the front and back rune faces. */
    private static final float Z_FRONT = 0.53325f,
        Z_BACK = 0.46675f;
    /** Size at which the quad cache is cleared. */
    private static final int CACHE_CAP = 256;

    private final ItemModel background;
    private final ModelRenderProperties properties;
    private final Matrix4fc transformation;
    private final ChunkSectionLayer chunkLayer;
    private final RenderType renderType, glintType, glintSpecialType;
    private final Map<List<String>, List<BakedQuad>> built = new HashMap<>();

    private SigilRuneModel(
        ItemModel background,
        ModelRenderProperties properties,
        Matrix4fc transformation,
        ChunkSectionLayer chunkLayer,
        RenderType renderType,
        RenderType glintType,
        RenderType glintSpecialType
    ) {
        this.background = background;
        this.properties = properties;
        this.transformation = transformation;
        this.chunkLayer = chunkLayer;
        this.renderType = renderType;
        this.glintType = glintType;
        this.glintSpecialType = glintSpecialType;
    }

    @Override
    public void update(
        ItemStackRenderState output,
        ItemStack stack,
        ItemModelResolver resolver,
        ItemDisplayContext display,
        @Nullable ClientLevel level,
        @Nullable ItemOwner owner,
        int seed
    ) {
        background.update(output, stack, resolver, display, level, owner, seed);

        var cells = cellsOf(stack);
        // A stack with no cells keeps only the background, with no rune layer and no identity
        // element.
        if (cells.isEmpty()) return;
        List<String> key = new ArrayList<>(9);
        // Only the first 9 cells count, both here and in runeQuads, so the cache key and the baked
        // quads always agree.
        for (int i = 0; i < Math.min(9, cells.size()); i++) {
            var cell = cells.get(i);
            // Empty cells share one key entry whatever their ink, since they draw nothing. Filled
            // cells are keyed on both force and ink.
            key.add(cell.force().isEmpty() ? "" : cell.force() + "#" + cell.ink());
        }
        List<BakedQuad> quads = built.get(key);
        if (quads == null) {
            // The cache is cleared wholesale at 256 entries rather than evicted one entry at a
            // time; the next grid then starts it afresh.
            if (built.size() >= CACHE_CAP) built.clear();
            quads = runeQuads(cells);
            built.put(key, quads);
        }
        // The grid contents join the model identity, so different grids are told apart.
        output.appendModelIdentityElement(key);

        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        // This is an effectively-final copy for the lambda. Extents are computed lazily from the
        // cached list.
        final List<BakedQuad> rendered = quads;
        layer.setExtents(() -> CuboidItemModelWrapper.computeExtents(rendered));
        layer.setLocalTransform(transformation);
        properties.applyToLayer(layer, display);
        layer.setQuads(ItemQuads.split(quads));
    }

    /** The grid as baked quads from the item atlas, a front and a back quad per filled cell. */
    private List<BakedQuad> runeQuads(List<ModComponents.RitualSigilData.Cell> cells) {
        TextureAtlas atlas = Minecraft.getInstance().getAtlasManager().getAtlasOrThrow(AtlasIds.ITEMS);
        var quads = new ArrayList<BakedQuad>(18);
        QuadBakingVertexConsumer bake = new QuadBakingVertexConsumer();
        for (int index = 0; index < Math.min(9, cells.size()); index++) {
            var cell = cells.get(index);
            if (cell.force().isEmpty()) continue; // empty cell — no rune, no quad at all
            int row = index / 3;
            // Index fills rows top to bottom and columns left to right. Index 0 sits at x
            // 0.328125, y 0.671875 and index 4 at the centre, 0.5, 0.5. Each rune spans 2 * HALF =
            // 0.203125.
            float x = 0.5f + ((index % 3) - 1) * STEP, y = 0.5f + (1 - row) * STEP;
            // Ink 3 uses the coloured glyph art, every other ink the mono art.
            String sprite =
                cell.ink() == 3
                    ? "glyph_" + cell.force() + "_colored"
                    : "glyph_" + cell.force() + "_mono";
            TextureAtlasSprite runeSprite = atlas.getSprite(Identifier.fromNamespaceAndPath("melvinia", "item/" + sprite));
            int tint = InkPalette.tint(cell.ink());
            // The front and back planes sit 0.03325 either side of the 0.5 centre plane.
            quads.add(cell(bake, runeSprite, tint, x, y, Z_FRONT, false));
            quads.add(cell(bake, runeSprite, tint, x, y, Z_BACK, true));
        }
        // The copy is immutable because the list is shared through the cache by every stack with
        // an equal grid.
        return List.copyOf(quads);
    }

    /** The stack's sigil cells, from the ritual or the plain sigil component; empty if it has neither. */
    static List<ModComponents.RitualSigilData.Cell> cellsOf(ItemStack stack) {
        var plate = stack.get(ModComponents.RITUAL_SIGIL_DATA);
        // The ritual component wins when a stack carries both.
        if (plate != null) return plate.cells();
        var halo = stack.get(ModComponents.SIGIL_DATA);
        return halo != null ? halo.cells() : List.of();
    }

    /** One full-sprite cell quad on the grid plane, facing out of its own face. */
    private BakedQuad cell(
        QuadBakingVertexConsumer bake,
        TextureAtlasSprite sprite,
        int tint,
        float x,
        float y,
        float z,
        boolean back
    ) {
        float x0 = x - HALF, x1 = x + HALF, y0 = y - HALF, y1 = y + HALF;
        bake.setSprite(sprite, chunkLayer, renderType, glintType, glintSpecialType);
        // The front faces south (+Z) and the back faces north, matching the ±1 Z normals passed to
        // each vertex.
        bake.setDirection(back ? Direction.NORTH : Direction.SOUTH);
        // No tint index: the ink colour is baked into the vertices.
        bake.setTintIndex(-1);
        if (!back) {
            vertex(bake, sprite, tint, x0, y0, z, 0f, 1f, 1f);
            vertex(bake, sprite, tint, x1, y0, z, 1f, 1f, 1f);
            vertex(bake, sprite, tint, x1, y1, z, 1f, 0f, 1f);
            vertex(bake, sprite, tint, x0, y1, z, 0f, 0f, 1f);
        } else {
            // Back face: opposite winding with U flipped, so the rune reads unmirrored from behind.
            vertex(bake, sprite, tint, x0, y0, z, 1f, 1f, -1f);
            vertex(bake, sprite, tint, x0, y1, z, 1f, 0f, -1f);
            vertex(bake, sprite, tint, x1, y1, z, 0f, 0f, -1f);
            vertex(bake, sprite, tint, x1, y0, z, 0f, 1f, -1f);
        }
        return bake.bakeQuad();
    }

    private static void vertex(
        QuadBakingVertexConsumer bake,
        TextureAtlasSprite sprite,
        int tint,
        float x,
        float y,
        float z,
        float u,
        float v,
        float normalZ
    ) {
        // The tint is read as ARGB: alpha from the top byte, then red, green and blue.
        bake.addVertex(x, y, z)
            .setColor((tint >> 16) & 0xFF, (tint >> 8) & 0xFF, tint & 0xFF, (tint >>> 24) & 0xFF)
            .setUv(sprite.getU(u), sprite.getV(v))
            .setNormal(0f, 0f, normalZ);
    }

    /** Unbaked form: the background model id and an optional transformation. */
    public record Unbaked(Identifier model, Optional<Transformation> transformation) implements ItemModel.Unbaked {
        public static final MapCodec<SigilRuneModel.Unbaked> MAP_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("model").forGetter(SigilRuneModel.Unbaked::model),
            Transformation.EXTENDED_CODEC.optionalFieldOf("transformation").forGetter(SigilRuneModel.Unbaked::transformation)
        ).apply(i, SigilRuneModel.Unbaked::new));

        @Override
        public void resolveDependencies(ResolvableModel.Resolver resolver) {
            resolver.markDependency(model);
        }

        @Override
        public ItemModel bake(ItemModel.BakingContext context, Matrix4fc draw) {
            // The background is baked as a plain cuboid model of the same id with no tints.
            CuboidItemModelWrapper.Unbaked unbakedBackground = new CuboidItemModelWrapper.Unbaked(model, transformation, List.of());
            ItemModel background = unbakedBackground.bake(context, draw);
            // The rune material is taken from the model's first quad; cutout sheets if it has none.
            ModelBaker baker = context.blockModelBaker();
            // The model is resolved again by the same id as the background, so the rune material
            // follows the background's first quad.
            ResolvedModel plate = baker.getModel(model);
            TextureSlots slots = plate.getTopTextureSlots();
            var properties = ModelRenderProperties.fromResolvedModel(baker, plate, slots);
            List<BakedQuad> plateQuads = plate.bakeTopGeometry(slots, baker, BlockModelRotation.IDENTITY).getAll();
            BakedQuad.MaterialInfo material = plateQuads.isEmpty() ? null : plateQuads.getFirst().materialInfo();
            return new SigilRuneModel(
                background,
                properties,
                Transformation.compose(draw, transformation),
                material == null ? ChunkSectionLayer.CUTOUT : material.layer(),
                material == null ? Sheets.cutoutItemSheet() : material.itemRenderType(),
                material == null ? Sheets.cutoutItemGlintSheet() : material.itemGlintRenderType(),
                material == null ? Sheets.cutoutItemGlintSpecialSheet() : material.itemGlintSpecialRenderType()
            );
        }

        @Override
        public MapCodec<SigilRuneModel.Unbaked> type() {
            return MAP_CODEC;
        }
    }
}
