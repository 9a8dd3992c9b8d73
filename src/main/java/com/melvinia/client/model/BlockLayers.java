/*
 * Wraps the baked block-state and item models of melvinia blocks after each model bake, so that
 * their quads carry a chunk section layer chosen per block. apply walks the bake result and asks
 * layerOf about each block. A non-null answer wraps the block model in Layered and the item model
 * in LayeredItem. Both wrappers rebuild quads through the shared static relayer and cache each
 * rebuilt part or quad against its original. Separately, unmipped answers whether an atlas texture
 * id is used by a cutout block's models. It reads blockstate and model JSON through the resource
 * manager on first use and caches the set, which apply clears under the class lock.
 */
package com.melvinia.client.model;

import com.melvinia.block.ModBlocks;
import com.melvinia.client.render.GlowLayers;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.jspecify.annotations.Nullable;

/**
 * Gives the {@code melvinia} blocks their render layer by wrapping their baked block state
 * and item models so that every quad carries the layer's material info.
 */
public final class BlockLayers {

    private BlockLayers() {}

    /**
     * Only blocks and items of the melvinia namespace are wrapped, because layerOf returns
     * null for every other block and its model is left as it was.
     */
    public static void apply(ModelEvent.ModifyBakingResult event) {
        // Each bake follows a resource reload, so the cutout texture set is read again on next use.
        synchronized (BlockLayers.class) {
            cutoutTextures = null;
        }
        // Wrap block state models and the item models of the matching blocks.
        event.getBakingResult().blockStateModels().replaceAll((state, model) -> {
            // Every melvinia block gets a non-null layer here, SOLID included, so all of the mod's
            // states are wrapped.
            ChunkSectionLayer layer = layerOf(state.getBlock());
            // Each state gets its own Layered wrapper with its own part cache. That cache lives
            // until the next bake replaces the model.
            return layer == null ? model : new Layered(model, layer);
        });
        event.getBakingResult().itemStackModels().replaceAll((id, model) -> {
            // Item model ids are looked up as block ids. An item id with no block registered under
            // the same id keeps its model untouched.
            Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
            ChunkSectionLayer layer = block == null ? null : layerOf(block);
            return layer == null ? model : new LayeredItem(model, layer);
        });
    }

    /**
     * Texture ids referenced by the models of cutout-layer blocks, cached per resource manager.
     */
    private static volatile @Nullable Set<Identifier> cutoutTextures;
    /**
     * This is the resource manager the cached set was read from. A different manager instance
     * forces a re-read, and each model bake clears the set, since a reload may keep the manager.
     */
    private static volatile @Nullable ResourceManager cutoutTexturesOf;

    /**
     * Gives true only for melvinia-namespace ids found in the cutout texture set. It uses
     * double-checked locking: the volatile fields are first read without the lock, then re-checked
     * under it, so only one thread reads the files when the set is missing or the resource manager
     * has changed.
     */
    public static boolean unmipped(Identifier atlasId) {
        if (!"melvinia".equals(atlasId.getNamespace())) return false;
        net.minecraft.server.packs.resources.ResourceManager rm =
                net.minecraft.client.Minecraft.getInstance().getResourceManager();
        // The field is read once into a local. If apply clears it after the null check, the
        // contains call still uses a non-null set.
        java.util.Set<Identifier> set = cutoutTextures;
        if (set == null || cutoutTexturesOf != rm) {
            synchronized (BlockLayers.class) {
                if (cutoutTextures == null || cutoutTexturesOf != rm) {
                    cutoutTextures = readCutoutTextures(rm);
                    cutoutTexturesOf = rm;
                }
                // This is read inside the lock, so it is either the set just stored or the one
                // another thread stored a moment earlier.
                set = cutoutTextures;
            }
        }
        return set.contains(atlasId);
    }

    /** Walks the blockstates of cutout blocks to their models and mod-namespace parents,
     * collecting every texture entry that is not a {@code #} variable. */
    private static java.util.Set<Identifier> readCutoutTextures(net.minecraft.server.packs.resources.ResourceManager rm) {
        // Step one gathers model ids from the blockstate files of blocks whose layer is CUTOUT.
        // For example, a block keyed melvinia:x reads melvinia:blockstates/x.json.
        java.util.Set<Identifier> models = new java.util.HashSet<>();
        // The loop goes over every registered block, and layerOf leaves out those of other
        // namespaces.
        for (Block block : net.minecraft.core.registries.BuiltInRegistries.BLOCK) {
            if (layerOf(block) != ChunkSectionLayer.CUTOUT) continue;
            Identifier id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            json(rm, id.withPath("blockstates/" + id.getPath() + ".json"))
                    .ifPresent(bs -> collect(bs, "model", models));
        }
        java.util.Set<Identifier> textures = new java.util.HashSet<>();
        // Step two walks the models breadth-first and follows their parents.
        java.util.Deque<Identifier> queue = new java.util.ArrayDeque<>(models);
        java.util.Set<Identifier> seen = new java.util.HashSet<>();
        while (!queue.isEmpty()) {
            Identifier model = queue.poll();
            // The seen set keeps a model from being read twice and ends any loop of parents that
            // refer back.
            if (!seen.add(model)) continue;
            json(rm, model.withPath("models/" + model.getPath() + ".json")).ifPresent(j -> {
                if (j.has("textures") && j.get("textures").isJsonObject()) {
                    for (var entry : j.getAsJsonObject("textures").entrySet()) {
                        String ref = entry.getValue().getAsString();
                        // A value starting with # names another texture slot of the model rather
                        // than a texture, so it is skipped.
                        if (!ref.startsWith("#")) textures.add(Identifier.parse(ref));
                    }
                }
                if (j.has("parent")) {
                    Identifier parent = Identifier.parse(j.get("parent").getAsString());
                    // Only melvinia parents are followed, so textures set in parent models of
                    // other namespaces are not collected.
                    if ("melvinia".equals(parent.getNamespace())) queue.add(parent);
                }
            });
        }
        return java.util.Set.copyOf(textures);
    }

    /** Every string value under a key anywhere in the json tree. */
    private static void collect(com.google.gson.JsonElement tree, String key, java.util.Set<Identifier> out) {
        // An example: {"variants":{"facing=north":{"model":"melvinia:block/x"}}} adds
        // melvinia:block/x. A matching key whose value is an object or array is searched rather
        // than added, and arrays, as in multipart files, are searched element by element.
        if (tree.isJsonObject()) {
            for (var e : tree.getAsJsonObject().entrySet()) {
                if (e.getKey().equals(key) && e.getValue().isJsonPrimitive()) {
                    out.add(Identifier.parse(e.getValue().getAsString()));
                } else {
                    collect(e.getValue(), key, out);
                }
            }
        } else if (tree.isJsonArray()) {
            for (var e : tree.getAsJsonArray()) collect(e, key, out);
        }
    }

    private static java.util.Optional<com.google.gson.JsonObject> json(
            net.minecraft.server.packs.resources.ResourceManager rm, Identifier resource) {
        // A missing resource gives an empty Optional. A read or parse failure, or a top-level
        // value that is not an object, maps to null, which Optional.map turns into empty, so
        // callers just skip that file.
        return rm.getResource(resource).map(r -> {
            try (java.io.BufferedReader w = r.openAsReader()) {
                return com.google.gson.JsonParser.parseReader(w).getAsJsonObject();
            } catch (Exception e) {
                return null;
            }
        });
    }

    /** The render layer of a mod block; {@code null} for blocks of other namespaces. */
    private static @Nullable ChunkSectionLayer layerOf(Block block) {
        // The checks run in order: other namespaces give null, then the two translucent blocks,
        // then the six cutout blocks, and any other melvinia block falls through to SOLID.
        if (!"melvinia".equals(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block).getNamespace())) return null;
        if (block == ModBlocks.POWERED_SUNSTONE || block == ModBlocks.NUMEN_WISP) return ChunkSectionLayer.TRANSLUCENT;
        if (block == ModBlocks.INFUSION_TABLE || block == ModBlocks.EMPOWERED_DOOR
                || block == ModBlocks.RIFT_ALTAR || block == ModBlocks.ARCANE_ANVIL
                || block == ModBlocks.ARCANE_CAULDRON || block == ModBlocks.CHALK_DUST) {
            return ChunkSectionLayer.CUTOUT;
        }
        return ChunkSectionLayer.SOLID;
    }

    /** Delegates to the inner model, re-layering its parts and its translucency flag. */
    private static final class Layered implements BlockStateModel {
        private final BlockStateModel inner;
        private final ChunkSectionLayer layer;
        /**
         * Maps each part the inner model yields to its rebuilt copy, so quads are rebuilt once per
         * distinct part (by equals). ConcurrentHashMap lets concurrent collectParts calls share
         * the map, and entries are never removed.
         */
        private final Map<BlockStateModelPart, BlockStateModelPart> parts = new ConcurrentHashMap<>();

        Layered(BlockStateModel inner, ChunkSectionLayer layer) {
            this.inner = inner;
            this.layer = layer;
        }

        @Override
        public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
            // Only the parts the inner call appends, from start onward, are replaced. Parts
            // already in out are left as they are.
            int start = out.size();
            inner.collectParts(random, out);
            relayer(out, start);
        }

        @Override
        public void collectParts(BlockAndTintGetter tints, BlockPos pos, BlockState state,
                                 RandomSource random, List<BlockStateModelPart> out) {
            int start = out.size();
            inner.collectParts(tints, pos, state, random, out);
            relayer(out, start);
        }

        private void relayer(List<BlockStateModelPart> out, int start) {
            for (int i = start; i < out.size(); i++) {
                // computeIfAbsent builds a LayeredPart on the first sight of a part and returns
                // the cached copy after that.
                out.set(i, parts.computeIfAbsent(out.get(i), part -> LayeredPart.of(part, layer)));
            }
        }

        @Override
        public Material.Baked particleMaterial() {
            return inner.particleMaterial();
        }

        @Override
        public Material.Baked particleMaterial(BlockAndTintGetter tints, BlockPos pos, BlockState state) {
            return inner.particleMaterial(tints, pos, state);
        }

        @Override
        public int materialFlags() {
            return flags(inner.materialFlags());
        }

        @Override
        public int materialFlags(BlockAndTintGetter tints, BlockPos pos, BlockState state) {
            return flags(inner.materialFlags(tints, pos, state));
        }

        @Override
        public @Nullable Object createGeometryKey(BlockAndTintGetter tints, BlockPos pos, BlockState state, RandomSource random) {
            return inner.createGeometryKey(tints, pos, state, random);
        }

        private int flags(int innerFlags) {
            // Bit 1 marks translucency; it follows the target layer.
            int out = innerFlags & ~1;
            // For a layer whose translucent() is false, inner flags 0b101 become 0b100. For one
            // where it is true, 0b100 becomes 0b101. All other bits pass through unchanged.
            if (layer.translucent()) out |= 1;
            return out;
        }
    }

    /** Rebuilds the quad with material info and item render types for the given layer. */
    private static BakedQuad relayer(BakedQuad quad, ChunkSectionLayer layer) {
        // The sprite, tint index, shade override, light emission and ambient occlusion are kept
        // from the old info. The layer and three item render types are swapped in, and positions,
        // UVs, direction, normals and colors are copied over unchanged.
        BakedQuad.MaterialInfo mi = quad.materialInfo();
        // A sprite on the block atlas takes the block-item sheet variants, and a sprite on any
        // other atlas takes the item-sheet variants.
        boolean blocks = mi.sprite().atlasLocation().equals(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
        net.minecraft.client.renderer.rendertype.RenderType itemType, itemGlint, itemGlintSpecial;
        if (layer.translucent()) {
            itemType = blocks ? net.minecraft.client.renderer.Sheets.translucentBlockItemSheet()
                              : net.minecraft.client.renderer.Sheets.translucentItemSheet();
            itemGlint = blocks ? net.minecraft.client.renderer.Sheets.translucentBlockItemGlintSheet()
                               : net.minecraft.client.renderer.Sheets.translucentItemGlintSheet();
            itemGlintSpecial = blocks ? net.minecraft.client.renderer.Sheets.translucentBlockItemGlintSpecialSheet()
                                      : net.minecraft.client.renderer.Sheets.translucentItemGlintSpecialSheet();
        } else {
            // Non-translucent layers take their plain item type from GlowLayers.ITEM_OPAQUE, keyed
            // by the sprite's atlas. Their glint types come from the cutout sheets.
            itemType = GlowLayers.ITEM_OPAQUE.apply(mi.sprite().atlasLocation());
            itemGlint = blocks ? net.minecraft.client.renderer.Sheets.cutoutBlockItemGlintSheet()
                               : net.minecraft.client.renderer.Sheets.cutoutItemGlintSheet();
            itemGlintSpecial = blocks ? net.minecraft.client.renderer.Sheets.cutoutBlockItemGlintSpecialSheet()
                                      : net.minecraft.client.renderer.Sheets.cutoutItemGlintSpecialSheet();
        }
        BakedQuad.MaterialInfo info = new BakedQuad.MaterialInfo(mi.sprite(), layer, itemType,
                itemGlint, itemGlintSpecial, mi.tintIndex(), mi.shadeDirectionOverride(),
                mi.lightEmission(), mi.ambientOcclusion());
        // A new quad is built on each call. Both callers cache the results, so each distinct quad
        // is rebuilt once per wrapper.
        return new BakedQuad(quad.position0(), quad.position1(), quad.position2(), quad.position3(),
                quad.packedUV0(), quad.packedUV1(), quad.packedUV2(), quad.packedUV3(),
                quad.direction(), info, quad.bakedNormals(), quad.bakedColors());
    }

    /** {@link Layered}'s item twin for block-item rendering: quads are rebuilt at update time,
     * once per unique quad. */
    private static final class LayeredItem implements ItemModel {
        private final ItemModel inner;
        private final ChunkSectionLayer layer;
        /**
         * Maps each original quad (by equals) to its rebuilt copy and is shared by all update
         * calls of this wrapper. It is concurrent for the same reason as Layered's part cache.
         */
        private final Map<BakedQuad, BakedQuad> quads = new ConcurrentHashMap<>();

        LayeredItem(ItemModel inner, ChunkSectionLayer layer) {
            this.inner = inner;
            this.layer = layer;
        }

        @Override
        public void update(net.minecraft.client.renderer.item.ItemStackRenderState out,
                           ItemStack stack, ItemModelResolver resolver, ItemDisplayContext context,
                           @Nullable ClientLevel level, @Nullable ItemOwner owner, int seed) {
            // The render state is cast to a mixin accessor so that its active layer count and its
            // layers array can be read.
            var accessor = (com.melvinia.mixin.client.ItemStackRenderStateAccessor) out;
            // Layers already active before the inner update belong to other models and are not
            // touched.
            int start = accessor.melvinia$activeLayerCount();
            inner.update(out, stack, resolver, context, level, owner, seed);
            var layers = accessor.melvinia$layers();
            for (int i = start; i < accessor.melvinia$activeLayerCount(); i++) {
                // Re-layer every quad of the layers the inner model added, then re-split them.
                var all = new java.util.ArrayList<>(((com.melvinia.mixin.client.LayerQuadsAccessor) layers[i]).melvinia$quads().all());
                // The list from all() is copied before editing, and the layer's quads are then
                // replaced as a whole through setQuads.
                for (int j = 0; j < all.size(); j++) {
                    all.set(j, quads.computeIfAbsent(all.get(j), q -> BlockLayers.relayer(q, layer)));
                }
                layers[i].setQuads(ItemQuads.split(all));
            }
        }
    }

    /** A copy of a part with its per-face quads re-layered, carrying the combined quad flags. */
    private record LayeredPart(BlockStateModelPart inner, List<List<BakedQuad>> quads, int materialFlags)
            implements BlockStateModelPart {
        /**
         * Cached once, because values() returns a new array on each call.
         */
        private static final Direction[] DIRECTIONS = Direction.values();

        static LayeredPart of(BlockStateModelPart part, ChunkSectionLayer layer) {
            // Slot i holds the quads of the direction with ordinal i, and one extra last slot
            // holds the null-direction quads. With six directions, for example, slot 6 is the null
            // list.
            List<List<BakedQuad>> out = new java.util.ArrayList<>(DIRECTIONS.length + 1);
            int flags = 0;
            for (int i = 0; i <= DIRECTIONS.length; i++) {
                Direction direction = i < DIRECTIONS.length ? DIRECTIONS[i] : null;
                List<BakedQuad> in = part.getQuads(direction);
                List<BakedQuad> rebuilt = new java.util.ArrayList<>(in.size());
                for (BakedQuad quad : in) {
                    BakedQuad replacement = BlockLayers.relayer(quad, layer);
                    rebuilt.add(replacement);
                    // The flags of the rebuilt quads are ORed across all faces to give the part's
                    // materialFlags.
                    flags |= replacement.materialInfo().flags();
                }
                // The lists are stored unmodifiable, so callers of getQuads cannot change the
                // cached part.
                out.add(List.copyOf(rebuilt));
            }
            return new LayeredPart(part, List.copyOf(out), flags);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction direction) {
            // null maps to the last slot, and the ordinals line up with the slots because
            // DIRECTIONS is values() in ordinal order.
            return quads.get(direction == null ? DIRECTIONS.length : direction.ordinal());
        }

        @Override
        public boolean useAmbientOcclusion() {
            return inner.useAmbientOcclusion();
        }

        @Override
        public net.minecraft.util.TriState ambientOcclusion() {
            return inner.ambientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return inner.particleMaterial();
        }
    }
}
