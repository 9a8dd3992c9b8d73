package com.melvinia.client.render;

import com.melvinia.block.entity.LimeCauldronBlockEntity;
import com.melvinia.item.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws the lime cauldron's contents on the fluid surface:
 *
 * <ul>
 *   <li>Soaking hides lie on a ring of slots; finished vellum circles on an
 *       inner ring.</li>
 *   <li>Looking at a soaking hide shows an arc filling over its
 *       {@code 1200}-tick soak.</li>
 *   <li>Freshly cured hides shrink away while the vellum grows, then glides
 *       into the inner ring.</li>
 *   <li>Looking at the cauldron while holding rotten flesh or leather shows
 *       ghost rings on the free slots that can still be filled.</li>
 * </ul>
 */
public class LimeCauldronBlockEntityRenderer extends LiveBlockEntityRenderer<LimeCauldronBlockEntity> {

    /**
     * Soaking hides sit on this ring; vellum sits on the smaller inner ring, so the two never
     * overlap.
     */
    private static final float RING_RADIUS_FLESH = 0.26F;
    private static final float RING_RADIUS_VELLUM = 0.16F;
    private static final float VELLUM_LIFT = 0.10F;
    private static final float ITEM_SCALE = 0.20F;
    private static final int MAX_RENDERED = 7;
    private static final float BOB_SPEED = 0.06F;
    private static final float BOB_AMPLITUDE = 0.012F;
    private static final float BOB_PHASE_STEP = 0.9F;
    private static final float FLUID_BASE = 6.0F / 16.0F;
    private static final float FLUID_PER_LEVEL = 3.0F / 16.0F;

    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    /**
     * Packed light with block and sky both at 15 (0xF0 = 15 * 16 in each half), so rings ignore
     * world lighting.
     */
    private static final int FULL_LIGHT = 0x00F0_00F0;

    /** A whisker above the surface, where the rings are drawn. */
    private static final float RING_Y = 0.006F;
    private static final float GHOST_Y = RING_Y;
    /** Height of a soaking hide above the surface. */
    private static final float HIDE_LIFT = 0.02F;
    private static final float HIDE_BOB = 0.005F;
    private static final float CURE_R0 = 0.098F;
    private static final float CURE_R1 = 0.110F;
    private static final int ARC_SEGS = 28;

    /**
     * Camera must be within 4.5 blocks of the block centre for hover effects.
     */
    private static final double LOOK_RANGE_SQ = 4.5 * 4.5;
    /** Squared distance from a slot within which the aimed surface point selects it. */
    private static final double AIM_TOLERANCE_SQ = 0.013225;

    public LimeCauldronBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    protected void render(LimeCauldronBlockEntity be, float pt, PoseStack pose,
                          DrawBuffers buffers, int light, int overlay) {
        if (be.isRemoved()) return;
        Level level = be.getLevel();
        if (level == null) return;
        BlockState state = be.getBlockState();
        if (!state.hasProperty(LayeredCauldronBlock.LEVEL)) return;

        Minecraft mc = Minecraft.getInstance();
        int fillLevel = state.getValue(LayeredCauldronBlock.LEVEL);
        // Fluid height in block units: level 1 gives 9/16, level 3 gives 15/16.
        float fluidY = FLUID_BASE + FLUID_PER_LEVEL * fillLevel;
        float now = RenderClock.now(level, pt);
        long gameTick = level.getGameTime();
        // Caps match the seven slots; extra items beyond seven are not drawn.
        int soaking = Math.min(be.getSoakingCount(), MAX_RENDERED);
        int finished = Math.min(be.getFinishedCount(), MAX_RENDERED);
        int curing = Math.min(be.getCureCount(gameTick), MAX_RENDERED);
        // Vellum still in its cure animation is drawn by drawTransformation, so it is taken out of
        // the settled count. Clamped at zero if curing exceeds finished.
        int settled = Math.max(0, finished - curing);

        boolean looking = mc.gameRenderer.mainCamera().position().distanceToSqr(
                be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5,
                be.getBlockPos().getZ() + 0.5) < LOOK_RANGE_SQ
                && mc.hitResult instanceof BlockHitResult hit
                && hit.getBlockPos().equals(be.getBlockPos());

        // Inspection: intersect the view ray with the fluid surface and pick the
        // soaking hide whose slot lies closest to that point, within tolerance.
        int activeInspect = -1;
        if (looking && mc.player != null) {
            Vec3 eye = mc.player.getEyePosition(pt);
            Vec3 look = mc.player.getViewVector(pt);
            double surfaceY = be.getBlockPos().getY() + fluidY;
            // Ray parameter to the surface plane. A near-horizontal view gives -1 to avoid
            // dividing by almost zero. Only t > 0 counts, meaning the surface is in front of the
            // eye.
            double t = Math.abs(look.y) < 1e-4 ? -1.0 : (surfaceY - eye.y) / look.y;
            if (t > 0) {
                // The hit point is made relative to the block centre so it compares directly with
                // slot offsets.
                double hitX = eye.x + look.x * t - (be.getBlockPos().getX() + 0.5);
                double hitZ = eye.z + look.z * t - (be.getBlockPos().getZ() + 0.5);
                // Points outside the block's footprint select nothing.
                if (Math.abs(hitX) < 0.5 && Math.abs(hitZ) < 0.5) {
                    double best = AIM_TOLERANCE_SQ;
                    for (int i = 0; i < soaking; i++) {
                        float a = slotAngle(be.getSoakingSlot(i));
                        double dx = Mth.cos(a) * RING_RADIUS_FLESH - hitX;
                        double dz = Mth.sin(a) * RING_RADIUS_FLESH - hitZ;
                        double d = dx * dx + dz * dz;
                        if (d < best) {
                            best = d;
                            activeInspect = i;
                        }
                    }
                }
            }
        }

        // Holding a hide enables the ghost previews of free slots.
        ItemStack held = mc.player == null ? ItemStack.EMPTY : mc.player.getMainHandItem();
        boolean sweepCure = held.is(Items.ROTTEN_FLESH) || held.is(Items.LEATHER);

        pose.pushPose();
        // Everything below is placed relative to the fluid surface at the centre.
        pose.translate(0.5, fluidY, 0.5);

        // Soaking hides on the outer ring, each bobbing with its own phase.
        for (int i = 0; i < soaking; i++) {
            int slot = be.getSoakingSlot(i);
            ItemStack hide = new ItemStack(
                    be.getSoakingHide(i) == Items.LEATHER ? Items.LEATHER : Items.ROTTEN_FLESH);
            float fa = slotAngle(slot);
            // Phase comes from the slot, not the list index, so a hide keeps its bob when others
            // leave.
            float bob = Mth.sin(now * BOB_SPEED + slot * BOB_PHASE_STEP) * HIDE_BOB;
            flatItem(pose, buffers, level, light, hide,
                    Mth.cos(fa) * RING_RADIUS_FLESH, HIDE_LIFT + bob,
                    Mth.sin(fa) * RING_RADIUS_FLESH, 1.0F, 0.0F);
        }
        // Settled vellum on the inner ring.
        for (int i = 0; i < settled; i++) {
            float a = vellumAngle(i);
            float bob = Mth.sin(now * BOB_SPEED + i * BOB_PHASE_STEP) * BOB_AMPLITUDE;
            flatItem(pose, buffers, level, light, new ItemStack(ModItems.VELLUM),
                    Mth.cos(a) * RING_RADIUS_VELLUM, VELLUM_LIFT + bob,
                    Mth.sin(a) * RING_RADIUS_VELLUM, 1.0F, 0.0F);
        }

        // The ring lies at RING_Y, below the hides at HIDE_LIFT, so it reads as drawn on the fluid
        // around the hide.
        if (activeInspect >= 0) {
            float fa = slotAngle(be.getSoakingSlot(activeInspect));
            int progress = be.estimateProgress(activeInspect, gameTick);
            drawCureRing(pose, buffers, Mth.cos(fa) * RING_RADIUS_FLESH,
                    Mth.sin(fa) * RING_RADIUS_FLESH, progress, now);
        }

        // Freshly cured hides, placed after the settled vellum on the inner ring.
        for (int i = 0; i < curing; i++) {
            // Curing vellum targets the inner positions after the settled ones, so each glides to
            // the next free spot.
            drawTransformation(pose, buffers, level, light, be, i, settled + i,
                    be.getCureAge(i, gameTick, pt));
        }

        // Ghost rings on free slots, as many as cures remain.
        if (looking && sweepCure) {
            // Uses the uncapped soaking count, so the result may be zero or negative and then no
            // ghosts show. For example, 5 cures left with 2 soaking gives 3 ghosts.
            int remaining = Math.min(MAX_RENDERED, be.getRemainingCures()) - be.getSoakingCount();
            for (int slot = 0; slot < MAX_RENDERED && remaining > 0; slot++) {
                if (slotTaken(be, soaking, slot)) continue;
                float fa = slotAngle(slot);
                drawGhostSlot(pose, buffers, Mth.cos(fa) * RING_RADIUS_FLESH,
                        Mth.sin(fa) * RING_RADIUS_FLESH, now, slot);
                remaining--;
            }
        }

        pose.popPose();
    }

    private static float slotAngle(int slot) {
        // Seven evenly spaced slots, 2π/7 ≈ 0.898 rad apart, with slot 0 on the +X axis.
        return slot * (Mth.TWO_PI / MAX_RENDERED);
    }

    /** Offset by half a slot from the flesh positions. */
    private static float vellumAngle(int index) {
        // Index 0 sits at π/7, so vellum falls between neighbouring hide slots.
        return Mth.TWO_PI / (2 * MAX_RENDERED) + index * (Mth.TWO_PI / MAX_RENDERED);
    }

    private static boolean slotTaken(LimeCauldronBlockEntity be, int soaking, int slot) {
        for (int i = 0; i < soaking; i++) {
            if (be.getSoakingSlot(i) == slot) return true;
        }
        return false;
    }

    /** An item laid flat on the surface. {@code roll} turns it in its own plane. */
    private void flatItem(PoseStack pose, DrawBuffers buffers, Level level, int light,
                          ItemStack stack, float x, float y, float z, float extraScale, float roll) {
        pose.pushPose();
        pose.translate(x, y, z);
        // Turning -90° about X lays the item face-up on the surface.
        pose.rotate(Axis.XP.rotationDegrees(-90.0F));
        // Applied after the X turn, so this spins the item within its flat plane.
        if (roll != 0.0F) pose.rotate(Axis.ZP.rotation(roll));
        float s = ITEM_SCALE * extraScale;
        pose.scale(s, s, s);
        Draws.item(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, pose,
                buffers, level, 0);
        pose.popPose();
    }

    /** Inspection ring: the arc fills over 1200 ticks and pulses in the last 100. */
    private void drawCureRing(PoseStack pose, DrawBuffers buffers, float cx, float cy,
                              int progress, float now) {
        // For example, progress 600 fills half the arc. The clamp keeps out-of-range progress
        // inside one turn.
        float t = Mth.clamp(progress / 1200.0F, 0.0F, 1.0F);
        // In the last 100 ticks, or past 1200, brightness pulses between 0.6 and 1.0.
        float urgency = (1200 - progress) < 100 ? 0.80F + 0.20F * Mth.sin(now * 0.5F) : 1.0F;
        float y = RING_Y;
        Matrix4f mat = pose.last().pose();
        VertexConsumer buf = buffers.getBuffer(GlowLayers.entityCutoutNoCull(WHITE));
        // Thresholds skip sub-segment slivers at either end of the arc.
        if (t < 0.998F) flatArc(buf, mat, cx, cy, y, CURE_R0, CURE_R1, t, 1.0F,
                0.040F, 0.090F, 0.100F); // remaining track
        if (t > 0.002F) flatArc(buf, mat, cx, cy, y, CURE_R0, CURE_R1, 0.0F, t,
                0.250F * urgency, 0.840F * urgency, 0.780F * urgency); // filled part
    }

    /** A cured hide shrinks and spins away while the vellum grows in its place,
     *  then glides over to its spot on the inner ring. */
    private void drawTransformation(PoseStack pose, DrawBuffers buffers, Level level, int light,
                                    LimeCauldronBlockEntity be, int cureIdx, int circlePos, float age) {
        int matrixSlot = be.getCureSlot(cureIdx);
        float fa = slotAngle(matrixSlot);
        float flatX = Mth.cos(fa) * RING_RADIUS_FLESH;
        float flatZ = Mth.sin(fa) * RING_RADIUS_FLESH;

        // The old hide shrinks and turns away.
        if (age < 6) {
            float shrink = age / 6.0F;
            flatItem(pose, buffers, level, light,
                    new ItemStack(be.getCureHide(cureIdx) == Items.LEATHER
                            ? Items.LEATHER : Items.ROTTEN_FLESH),
                    flatX, HIDE_LIFT, flatZ, 1.0F - 0.65F * shrink, shrink * 3.4F);
        }

        // The vellum grows in, then settles into the circle.
        if (age >= 5) {
            float liftF = Mth.clamp((age - 5) / 6.0F, 0.0F, 1.0F);
            float glide = Mth.clamp((age - 11) / 15.0F, 0.0F, 1.0F);
            float easeGlide = easeOut(glide);
            float circleAngle = vellumAngle(circlePos);
            float x = Mth.lerp(easeGlide, flatX, Mth.cos(circleAngle) * RING_RADIUS_VELLUM);
            float z = Mth.lerp(easeGlide, flatZ, Mth.sin(circleAngle) * RING_RADIUS_VELLUM);
            // An extra hop up to 0.085 is added at mid-glide, peaking when glide is 0.5.
            float liftY = Mth.lerp(easeGlide, HIDE_LIFT, VELLUM_LIFT)
                    + 0.085F * Mth.sin(glide * Mth.PI);
            // Overshoots to 1.18x scale halfway through the grow, then settles back to 1.
            float liftPop = 1.0F + 0.18F * Mth.sin(liftF * Mth.PI);
            // Scale rises from 0.22 to 1.0 of the normal item size.
            float scale = (0.22F + 0.78F * easeOut(liftF)) * liftPop;
            flatItem(pose, buffers, level, light, new ItemStack(ModItems.VELLUM),
                    x, liftY, z, scale, (1.0F - liftF) * 4.2F + glide * 0.5F);
        }
    }

    private static float easeOut(float t) {
        float r = 1.0F - Mth.clamp(t, 0.0F, 1.0F);
        // Cubic ease-out; for example, easeOut(0.5) = 0.875.
        return 1.0F - r * r * r;
    }

    /** A free slot for the held hide: a dim ring whose width breathes. */
    private void drawGhostSlot(PoseStack pose, DrawBuffers buffers, float cx, float cy,
                               float now, int slot) {
        float y = GHOST_Y;
        Matrix4f mat = pose.last().pose();
        VertexConsumer buf = buffers.getBuffer(GlowLayers.entityCutoutNoCull(WHITE));
        // breathe stays in 0..1, so ring width varies between 0.006 and 0.010. Slot-based phase
        // keeps the rings out of step.
        float breathe = 0.5F + 0.5F * Mth.sin(now * 0.1F + slot * 1.3F);
        float tick = 0.006F + 0.004F * breathe;
        flatArc(buf, mat, cx, cy, y, 0.062F, 0.062F + tick,
                0.0F, 1.0F, 0.30F, 0.27F, 0.22F);
    }

    // Flat ring segment in the horizontal plane at height y, from fraction t0 to t1
    // of a full turn, starting at -90°, between radii r0 and r1.
    private static void flatArc(VertexConsumer buf, Matrix4f mat, float cx, float cz, float y,
                                float r0, float r1, float t0, float t1, float r, float g, float b) {
        // Segments scale with arc length, so a full turn gets 28 and a half gets 14. At least one
        // segment is kept so tiny arcs still draw.
        int segs = Math.max(1, Math.round(ARC_SEGS * (t1 - t0)));
        for (int s = 0; s < segs; s++) {
            // Offset by -π/2, so fraction 0 starts on the -Z side and fills from there.
            float a0 = (t0 + (t1 - t0) * s / segs) * Mth.TWO_PI - Mth.HALF_PI;
            float a1 = (t0 + (t1 - t0) * (s + 1) / segs) * Mth.TWO_PI - Mth.HALF_PI;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            vert(buf, mat, cx + c0 * r0, y, cz + s0 * r0, r, g, b);
            vert(buf, mat, cx + c1 * r0, y, cz + s1 * r0, r, g, b);
            vert(buf, mat, cx + c1 * r1, y, cz + s1 * r1, r, g, b);
            vert(buf, mat, cx + c0 * r1, y, cz + s0 * r1, r, g, b);
        }
    }

    private static void vert(VertexConsumer buf, Matrix4f mat, float x, float y, float z,
                             float r, float g, float b) {
        // Fixed UV, full light and an upward normal, so only the vertex colour sets the ring's
        // look.
        buf.addVertex(mat, x, y, z)
                .setColor(r, g, b, 1.0F)
                .setUv(0.0F, 0.0F)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(0.0F, 1.0F, 0.0F);
    }
}
