/*
 * Draws a mark's identity item on its block and, for glyph marks, the act item hovering above it
 * on a thin line. render builds an angle from the render clock plus a per-position offset of 0–359
 * taken from floorMod of the position hash, so a negative hash such as -5 gives 355. It dims the
 * light through SummonArrivalFx and then passes everything to the static drawContents.
 * drawContents chooses the pose from Draws.isBlockLit: block-lit items stand up and spin, and
 * other items lie flat. Each transform is pushed and popped, so the caller's pose comes back
 * unchanged.
 */
package com.melvinia.client.render;

import com.melvinia.block.entity.MarkBlockEntity;
import com.melvinia.item.GlyphItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MarkBlockEntityRenderer extends LiveBlockEntityRenderer<MarkBlockEntity> {

    public MarkBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void render(MarkBlockEntity be, float pt, PoseStack pose, DrawBuffers buffers, int light, int overlay) {
        ItemStack identity = be.identity();
        if (identity.isEmpty() || be.getLevel() == null) return;
        // Per-position phase offset, so neighbouring marks don't turn in step.
        float angle = RenderClock.now(be.getLevel(), pt) + Math.floorMod(be.getBlockPos().hashCode(), 360);
        // Only the identity item uses this dimmed light; drawContents draws the act at a fixed
        // full-bright value.
        light = SummonArrivalFx.dim(light, SummonArrivalFx.outAt(be.getLevel(), be.getBlockPos(), pt));
        // A non-glyph mark passes EMPTY, so drawContents skips the act.
        drawContents(pose, buffers, be.getLevel(), identity,
                be.isGlyph() ? be.act() : ItemStack.EMPTY, angle, light);
    }

    /**
     * Draws the mark's identity item and, for glyphs with an act, the act
     * floating above it.
     */
    public static void drawContents(PoseStack pose, DrawBuffers buffers, Level level,
                                    ItemStack identity, ItemStack act, float angle, int light) {
        // Returns before any push, so an empty identity leaves the pose stack balanced and also
        // suppresses the act.
        if (identity.isEmpty()) return;
        boolean blockLit = Draws.isBlockLit(identity, level);

        pose.pushPose();
        if (blockLit) {
            // Block-lit items stand a little higher and spin around the vertical axis.
            pose.translate(0.5, 0.16, 0.5);
            // Degrees grow with the clock at 0.6 per unit, so an angle of 100 turns the item 60°.
            pose.rotate(Axis.YP.rotationDegrees(angle * 0.6F));
            pose.scale(0.30F, 0.30F, 0.30F);
        } else {
            // Other items lie flat.
            pose.translate(0.5, 0.065, 0.5);
            // A 90° turn about X lays the item flat on the block face.
            pose.rotate(Axis.XP.rotationDegrees(90.0F));
            pose.scale(0.55F, 0.55F, 0.55F);
        }
        Draws.item(identity, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, pose, buffers, level, 0);
        // Popped before the act, so the act and its line are placed in block space, not inside the
        // identity's transform.
        pose.popPose();

        // The act hangs above the mark on a thin line, turning.
        if (identity.getItem() instanceof GlyphItem && act != null && !act.isEmpty()) {
            // The act bobs between 0.79 and 0.91; dividing by 16 makes the bob slow compared with
            // the spin.
            float y = 0.85F + 0.06F * (float) Math.sin(angle / 16.0);
            VertexConsumer lines = buffers.getBuffer(RenderTypes.lines());
            PoseStack.Pose last = pose.last();
            float lineWidth = Minecraft.getInstance().getWindow().getAppropriateLineWidth();
            // Two vertices make one segment, running from just above the mark to 0.12 below the
            // act's centre, in near-white at alpha 200.
            lines.addVertex(last, 0.5F, 0.10F, 0.5F).setColor(236, 236, 229, 200)
                    .setNormal(last, 0.0F, 1.0F, 0.0F).setLineWidth(lineWidth);
            lines.addVertex(last, 0.5F, y - 0.12F, 0.5F).setColor(236, 236, 229, 200)
                    .setNormal(last, 0.0F, 1.0F, 0.0F).setLineWidth(lineWidth);

            pose.pushPose();
            pose.translate(0.5, y, 0.5);
            // Spins at 1.2° per unit, twice the rate of a block-lit identity item.
            pose.rotate(Axis.YP.rotationDegrees(angle * 1.2F));
            pose.scale(0.40F, 0.40F, 0.40F);
            // Full brightness.
            Draws.item(act, ItemDisplayContext.GROUND, 15728880,
                    OverlayTexture.NO_OVERLAY, pose, buffers, level, 0);
            pose.popPose();
        }
    }
}
