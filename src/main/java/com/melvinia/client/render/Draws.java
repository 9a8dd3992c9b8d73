package com.melvinia.client.render;

import com.melvinia.mixin.client.BlockModelRenderStateAccessor;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockModelRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4fc;

/**
 * Helpers that draw items, blocks and text into a {@link DrawBuffers}.
 */
public final class Draws {
    private Draws() {}

    /**
     * One display context shared by every block resolve in this class.
     */
    private static final BlockDisplayContext SINGLE_BLOCK = BlockDisplayContext.create();

    public static void item(
        ItemStack stack, ItemDisplayContext context, int light,
        int overlay, PoseStack pose, DrawBuffers buffers,
        @Nullable Level level, int seed
    ) {
        // Empty stacks return before resolving a model, so the collector is never handed out and
        // modelsPending stays unchanged.
        if (stack.isEmpty()) {
            return;
        }

        var state = new ItemStackRenderState();

        // A fresh render state is filled per call, and the caller's seed goes to the resolver.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, context, level, null, seed);
        state.submit(pose, buffers.collector(), light, overlay, 0);
    }

    /** Whether the item's GUI model uses block light; resolves the model each call. */
    public static boolean isBlockLit(ItemStack stack, @Nullable Level level) {
        var state = new ItemStackRenderState();

        // Always resolves with the GUI context and seed 0, whatever context the item is later
        // drawn with.
        Minecraft.getInstance().getItemModelResolver().updateForTopItem(state, stack, ItemDisplayContext.GUI, level, null, 0);

        return state.usesBlockLight();
    }

    public static void block(BlockState state, PoseStack pose, DrawBuffers buffers, int light, int overlay) {
        var render = new BlockModelRenderState();

        // Resolves the block's model into a new render state on every call.
        Minecraft.getInstance().getBlockModelResolver().update(render, state, SINGLE_BLOCK);
        render.submitMultiLayer(pose, buffers.collector(), light, overlay, 0);
    }

    /**
     * As {@link #block}, but the model's non-translucent quads are drawn with the given render type. Translucent
     * quads go to the translucent block sheet, and blocks with a special renderer are drawn as usual.
     */
    public static void blockAs(BlockState state, PoseStack pose, DrawBuffers buffers, int light, int overlay, RenderType paint) {
        var render = new BlockModelRenderState();

        Minecraft.getInstance().getBlockModelResolver().update(render, state, SINGLE_BLOCK);

        var access = (BlockModelRenderStateAccessor) (Object) render;
        var special = access.melvinia$specialRenderer();
        var parts = access.melvinia$modelParts();

        // Blocks with a special renderer skip the repaint and go through the normal multi-layer
        // submit.
        if (special != null) {
            render.submitMultiLayer(pose, buffers.collector(), light, overlay, 0);
            return;
        }

        // With no model parts there is nothing to draw; the pose is not pushed on this path.
        if (parts == null || parts.isEmpty()) {
            return;
        }

        var ints = access.melvinia$tintLayers();
        // Missing tint layers fall back to the empty tint array, so putOpaque treats every tint
        // index as untinted.
        var tints = ints != null ? ints.toIntArray() : BlockModelRenderState.EMPTY_TINTS;

        // Opaque quads go into the given render type; translucent quads are gathered and submitted together
        // as one block model part.
        pose.pushPose();

        // The model's own transformation is applied inside the push, so the caller's pose is
        // restored by popPose below.
        if (access.melvinia$transformation() != null) {
            pose.mulPose(access.melvinia$transformation());
        }

        var last = pose.last();
        var quad = new QuadInstance();
        quad.setLightCoords(light);
        quad.setOverlayCoords(overlay);
        var translucent = new ArrayList<BakedQuad>();

        for (var part : parts) {
            // Each part contributes its quads for every face direction, then its unculled quads.
            for (var direction : DIRECTIONS) putOpaque(part.getQuads(direction), last, quad, tints, buffers, paint, translucent);
            putOpaque(part.getQuads(null), last, quad, tints, buffers, paint, translucent);
        }

        if (!translucent.isEmpty()) {
            // All collected translucent quads go out as one part, which takes its other properties
            // from the first model part.
            buffers.collector().submitBlockModel(pose, Sheets.translucentBlockItemSheet(), List.of(new QuadsPart(translucent, parts.getFirst())), tints, light, overlay, 0);
        }

        pose.popPose();
    }

    /**
     * Cached so the loop above does not allocate a new array for each part.
     */
    private static final Direction[] DIRECTIONS = Direction.values();

    /** Draws non-translucent quads with the given render type and collects translucent ones. */
    private static void putOpaque(List<BakedQuad> quads, PoseStack.Pose last, QuadInstance quad, int[] tints, DrawBuffers buffers, RenderType paint, List<BakedQuad> translucent) {
        for (var baked : quads) {
            // Quads on the translucent chunk layer keep their own sheet instead of taking the
            // paint type.
            if (baked.materialInfo().layer() == ChunkSectionLayer.TRANSLUCENT) {
                translucent.add(baked);
                continue;
            }

            var tintIndex = baked.materialInfo().tintIndex();
            // An index of -1 or one past the tint array gives -1, which is all channels at 255;
            // otherwise the tint is multiplied against that white.
            quad.setColor(tintIndex != -1 && tintIndex < tints.length ? ARGB.multiply(-1, tints[tintIndex]) : -1);
            // Each quad calls getBuffer again, so quads in a row with the same paint type can
            // extend one run.
            buffers.getBuffer(paint).putBakedQuad(last, baked, quad);
        }
    }

    /** A part holding the given unculled quads, taking everything else from {@code like}. */
    private record QuadsPart(List<BakedQuad> quads, BlockStateModelPart like) implements BlockStateModelPart {

        @Override
        public List<BakedQuad> getQuads(@Nullable Direction side) {
            // Quads are given only for the null side, so every face direction yields an empty
            // list.
            return side == null ? this.quads : List.of();
        }

        @Override
        public boolean useAmbientOcclusion() {
            return this.like.useAmbientOcclusion();
        }

        @Override
        public Material.Baked particleMaterial() {
            return this.like.particleMaterial();
        }

        @Override
        public int materialFlags() {
            return this.like.materialFlags();
        }
    }

    public static void text(DrawBuffers buffers, Font font, String text, float x, float y, int color, boolean shadow, Matrix4fc pose, Font.DisplayMode mode, int background, int light) {
        visit(buffers, font.prepareText(text, x, y, TextInk.opaque(color), shadow, background), pose, mode, light);
    }

    public static void text(DrawBuffers buffers, Font font, Component component, float x, float y, int color, boolean shadow, Matrix4fc pose, Font.DisplayMode mode, int background, int light) {
        // Converts the component to visual-order text and takes the FormattedCharSequence path.
        text(buffers, font, component.getVisualOrderText(), x, y, color, shadow, pose, mode, background, light);
    }

    public static void text(DrawBuffers buffers, Font font, FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4fc pose, Font.DisplayMode mode, int background, int light) {
        visit(buffers, font.prepareText(text, x, y, TextInk.opaque(color), shadow, false, background), pose, mode, light);
    }

    /** Renders each prepared renderable into the buffer for its render type. */
    private static void visit(DrawBuffers buffers, Font.PreparedText prepared, Matrix4fc pose, Font.DisplayMode mode, int light) {
        prepared.visit(new Font.GlyphVisitor() {
            @Override
            public void acceptRenderable(TextRenderable renderable) {
                // The renderable's type depends on the display mode, and its vertices are recorded
                // instead of drawn at once.
                renderable.render(pose, buffers.getBuffer(renderable.renderType(mode)), light, false);
            }
        });
    }
}
