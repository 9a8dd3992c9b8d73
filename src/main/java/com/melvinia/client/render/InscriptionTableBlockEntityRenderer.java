package com.melvinia.client.render;

import com.melvinia.block.entity.InscriptionTableBlockEntity;
import com.melvinia.item.GlyphItem;
import com.melvinia.sigil.SigilPatternManager;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Renders the items of the Inscription Table: a 3x3 grid mirroring the slots, laid flat just
 * above the plate.
 *
 * <p>Each item gets a staggered vertical bob plus a small "breathe" scale pulse.
 *
 * <p><b>Energy feedback.</b> Every frame the renderer checks whether the current contents match
 * a sigil pattern and eases the table's client energy (see
 * {@link InscriptionTableBlockEntity#advanceClientEnergy}) toward 1 on a match, 0 otherwise. The
 * eased energy raises the light level and the breathe amplitude.
 */
public class InscriptionTableBlockEntityRenderer
        extends LiveBlockEntityRenderer<InscriptionTableBlockEntity> {

    /**
     * Base hover height above the block origin.
     */
    private static final float HOVER_HEIGHT = 1.10f;
    /**
     * World-space spacing between grid cells.
     */
    private static final float CELL_SPACING = 0.225f;
    /**
     * Item scale, independent of the cell spacing.
     */
    private static final float ITEM_SCALE = 0.255f;
    /**
     * Tilt that lays each item flat on the plate.
     */
    private static final float FLAT_TILT_DEG = -90.0f;
    /**
     * Per-item vertical bob speed.
     */
    private static final float BOB_SPEED = 0.05f;
    /**
     * Bob amplitude in blocks.
     */
    private static final float BOB_AMPLITUDE = 0.03f;
    /**
     * Phase step so the 9 bobs ripple instead of moving in lockstep.
     */
    private static final float BOB_PHASE_STEP = 0.7f;
    /**
     * Breathe pulse speed.
     */
    private static final float BREATHE_SPEED = 0.045f;
    /**
     * How far the breathe swells an item at zero energy (multiplier around 1.0).
     */
    private static final float BREATHE_AMP = 0.05f;
    /**
     * Light level at zero energy.
     */
    private static final int IDLE_LIGHT = 12;
    /**
     * Light level at full energy.
     */
    private static final int FULL_LIGHT = 15;
    /**
     * Per-frame ease rate for the displayed energy (0..1).
     */
    private static final float ENERGY_EASE = 0.08f;
    /**
     * Extra breathe amplitude at full energy.
     */
    private static final float ENERGY_BREATHE_BOOST = 0.04f;

    public InscriptionTableBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    protected void render(
            InscriptionTableBlockEntity tile,
            float partialTicks,
            PoseStack poseStack,
            DrawBuffers buffers,
            int packedLight,
            int packedOverlay) {
        Level level = tile.getLevel();
        if (level == null) {
            return;
        }

        // Quick check — anything to render?
        boolean any = false;
        boolean allGlyphs = true;
        // allGlyphs stays true only if all nine slots hold glyphs. A single empty slot clears it.
        for (int i = 0; i < 9; i++) {
            ItemStack s = tile.getItem(i);
            if (!s.isEmpty()) {
                any = true;
                if (!(s.getItem() instanceof GlyphItem)) {
                    allGlyphs = false;
                }
            } else {
                allGlyphs = false;
            }
        }
        // An empty table returns before the energy step, so its client energy keeps its last
        // value.
        if (!any) {
            return;
        }

        // ── Energy feedback ────────────────────────────────────────────────────────────
        // Only a full grid of glyphs can match a pattern. Ease the table's client energy
        // toward 1 on a match, 0 otherwise.
        boolean locked = false;
        if (allGlyphs) {
            SigilPatternManager.INSTANCE.ensureLoaded();
            List forces = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) {
                forces.add(GlyphItem.forceOf(tile.getItem(i)));
            }
            // If any glyph has no force, matching is skipped and the grid counts as unmatched.
            if (!forces.contains(null)) {
                locked = SigilPatternManager.INSTANCE.match(forces) != null;
            }
        }
        // Advanced once per render call, so the easing pace follows the frame rate, not game
        // ticks.
        float glow = tile.advanceClientEnergy(locked ? 1.0f : 0.0f, ENERGY_EASE);

        // Light level for this energy, used for both block and sky light.
        int ambient = LightCoordsUtil.pack(Math.round(Mth.lerpInt(glow, IDLE_LIGHT, FULL_LIGHT)),
                Math.round(Mth.lerpInt(glow, IDLE_LIGHT, FULL_LIGHT)));

        float time = RenderClock.now(level, partialTicks);
        // The breathe swing is ±0.05 at zero energy and ±0.09 at full energy, so the item scale
        // stays within 0.255 × (0.91..1.09).
        float breatheAmp = BREATHE_AMP + ENERGY_BREATHE_BOOST * glow;

        poseStack.pushPose();
        // Center the grid over the block.
        poseStack.translate(0.5D, HOVER_HEIGHT, 0.5D);

        for (int i = 0; i < 9; i++) {
            ItemStack glyph = tile.getItem(i);
            if (glyph.isEmpty()) {
                continue;
            }
            // Slots fill row-major. Example: slot 5 is row 1, column 2, placed at x = +0.225, z =
            // 0.
            int row = i / 3;
            int col = i % 3;

            // Grid placement (no spin).
            float worldX = (col - 1) * CELL_SPACING;
            float worldZ = (row - 1) * CELL_SPACING;

            // Each item bobs and breathes on its own phase; the breathe amplitude grows with energy.
            float phase = i * BOB_PHASE_STEP;
            float bob = Mth.sin(time * BOB_SPEED + phase) * BOB_AMPLITUDE;
            float breathe = 1.0f + Mth.sin(time * BREATHE_SPEED + phase) * breatheAmp;

            poseStack.pushPose();
            poseStack.translate(worldX, bob, worldZ);
            // Lay it flat, then scale uniformly with the breathe.
            poseStack.rotate(Axis.XP.rotationDegrees(FLAT_TILT_DEG));
            float scale = ITEM_SCALE * breathe;
            poseStack.scale(scale, scale, scale);

            Draws.item(
                    glyph,
                    ItemDisplayContext.FIXED,
                    ambient,
                    OverlayTexture.NO_OVERLAY,
                    poseStack,
                    buffers,
                    level,
                    0);

            poseStack.popPose();
        }
        poseStack.popPose();
    }
}
