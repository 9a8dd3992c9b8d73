package com.melvinia.client.render;

import com.melvinia.block.ScribesDeskBlock;
import com.melvinia.block.entity.ScribesDeskBlockEntity;
import com.melvinia.sigil.InkPalette;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws what lies on the Scribe's Desk: the vellum flat in front of the writer and, along the
 * back board, the four ink wells, each filled to its level and the chosen ink glowing softly.
 */
public class ScribesDeskBlockEntityRenderer extends LiveBlockEntityRenderer<ScribesDeskBlockEntity> {

    /** Half the side of one well's pool, in blocks. */
    private static final float WELL_HALF = 0.05f;

    public ScribesDeskBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    protected void render(ScribesDeskBlockEntity desk, float pt, PoseStack pose, DrawBuffers buffers, int light, int overlay) {
        if (desk.getLevel() == null) return;
        Direction facing = desk.getBlockState().getValue(ScribesDeskBlock.FACING);
        pose.pushPose();
        // Desk space: the origin on the top centre of the main part, the writer toward -z.
        pose.translate(0.5, 1.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180.0f - facing.toYRot()));

        pose.pushPose();
        pose.translate(0.0, 0.01, -0.1);
        pose.mulPose(Axis.XP.rotationDegrees(90.0f));
        pose.scale(0.5f, 0.5f, 0.5f);
        Draws.item(desk.getItem(ScribesDeskBlockEntity.VELLUM_SLOT), ItemDisplayContext.FIXED, light, overlay,
                pose, buffers, desk.getLevel(), 0);
        pose.popPose();

        Matrix4f m = pose.last().pose();
        VertexConsumer ink = buffers.getBuffer(GlowLayers.FILM.apply(FxSprites.VEIL));
        VertexConsumer glow = buffers.getBuffer(GlowLayers.ADDITIVE.apply(FxSprites.MOTE));
        float time = RenderClock.now(desk.getLevel(), pt);
        for (int tier = 0; tier < ScribesDeskBlockEntity.INKS; tier++) {
            float fill = Math.min(1.0f, desk.well(tier) / (float) ScribesDeskBlockEntity.WELL_CAP);
            int rgb = InkPalette.swatch(tier);
            float r = (rgb >> 16 & 0xFF) / 255.0f, g = (rgb >> 8 & 0xFF) / 255.0f, b = (rgb & 0xFF) / 255.0f;
            Vec3 centre = new Vec3(-0.24 + tier * 0.16, 0.004, 0.16);
            // An empty well still shows its dark bottom; the ink's colour grows with its level.
            FxSprites.oriented(ink, m, centre, new Vec3(1, 0, 0), new Vec3(0, 1, 0), WELL_HALF, WELL_HALF,
                    r * fill, g * fill, b * fill, 0.35f + 0.6f * fill);
            if (tier == desk.activeInk() && fill > 0) {
                float pulse = 0.75f + 0.25f * (float) Math.sin(time * 0.12f);
                FxSprites.oriented(glow, m, centre.add(0, 0.002, 0), new Vec3(1, 0, 0), new Vec3(0, 1, 0),
                        WELL_HALF * 2.2f, WELL_HALF * 2.2f, r, g, b, 0.45f * pulse);
            }
        }
        pose.popPose();
    }
}
