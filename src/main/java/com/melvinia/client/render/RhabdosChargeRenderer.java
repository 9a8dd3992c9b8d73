package com.melvinia.client.render;

import com.melvinia.item.ModItems;
import com.melvinia.item.RhabdosItem;
import com.melvinia.mixin.client.GameRendererAccessor;
import com.melvinia.mixin.client.ItemLayerTransformInvoker;
import com.melvinia.mixin.client.ItemStackRenderStateAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;
import net.minecraft.util.context.ContextKey;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The Rhabdos's visible charge, drawn at the rod's tip:
 *
 * <ul>
 *   <li>idle knot - a faint glow in the head, brighter with what is
 *       stored;</li>
 *   <li>charging - a rising bloom with sparks drifting along the rod;</li>
 *   <li>release fizzle - the bloom collapses over 250 ms;</li>
 *   <li>from 76 ticks, a bright pulsing hum;</li>
 *   <li>struck flash + forking arcs.</li>
 * </ul>
 */
public final class RhabdosChargeRenderer {

    /**
     * Holds only static state and helpers; never instantiated.
     */
    private RhabdosChargeRenderer() {
    }

    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/fx/magic_glow.png");

    /** Packed full-bright light. */
    private static final int FULL = 15728880;

    // Tip-anchor geometry in model space: the knot sits at
    // (x 0.5 - 1.09375*sin45, y 0.5 + 1.09375*cos45) and the rod runs
    // along (-sin45, +cos45).
    private static final float SIN45 = (float) Math.sin(Math.toRadians(45));
    private static final float COS45 = (float) Math.cos(Math.toRadians(45));
    /**
     * Worked values: sin45 = cos45 ≈ 0.7071 and 1.09375 * 0.7071 ≈ 0.7734, so the knot sits near
     * (-0.273, 1.273, 0.5).
     */
    private static final float KNOT_X = 0.5f - 1.09375f * SIN45;
    private static final float KNOT_Y = 0.5f + 1.09375f * COS45;
    private static final float KNOT_Z = 0.5f;
    /** Unit vector along the rod axis. */
    private static final float AX_X = -SIN45;
    private static final float AX_Y = COS45;

    /** Alpha scale for the idle seed glow. */
    private static final float FILL_GLOW = 0.6f;
    /** Use-ticks at which the charged hum starts. */
    private static final int HUM_STOPS_AT = 76;
    /** Flash duration after a struck event. */
    private static final long FORK_MS = 600L;
    /** Keyed by entity id: last observed charge and its time, and struck-at time. */
    private record Seen(float charge, long atMs) {}
    private static final Map<Integer, Seen> LAST = new HashMap<>();
    private static final Map<Integer, Long> STRUCK = new HashMap<>();

    /**
     * Render-data key that carries the holding entity from state extraction
     * to the held-item render.
     */
    private static final ContextKey<LivingEntity> HOLDER =
            new ContextKey<>(
                    Identifier.fromNamespaceAndPath("melvinia", "rhabdos_holder"));

    /** Extraction side: capture the holder only when a Rhabdos is in a hand. */
    public static void extract(LivingEntity entity,
            EntityRenderState state) {
        // Either hand qualifies here; renderInner later checks which hand is actually in use.
        if (entity.getMainHandItem().is(ModItems.RHABDOS)
                || entity.getOffhandItem().is(ModItems.RHABDOS)) {
            // Without this key the render-side overload returns early and nothing is drawn for
            // this entity.
            state.setRenderData(HOLDER, entity);
        }
    }

    /**
     * Render side: maps the arm the item is placed in to the matching
     * third-person display context.
     */
    public static void render(
            EntityRenderState entityState,
            ItemStack stack,
            HumanoidArm arm,
            ItemStackRenderState renderState,
            PoseStack poseStack,
            SubmitNodeCollector collector) {
        LivingEntity holder = entityState.getRenderData(HOLDER);
        // A null holder means extraction found no Rhabdos in either hand.
        if (holder == null) {
            return;
        }
        // LEFT maps to the left-hand context and any other arm to the right-hand one.
        render(holder, stack,
                arm == HumanoidArm.LEFT
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                renderState, poseStack, collector);
    }

    public static void render(
            LivingEntity holder,
            ItemStack stack,
            ItemDisplayContext context,
            ItemStackRenderState renderState,
            PoseStack poseStack,
            SubmitNodeCollector collector) {
        // The finally block keeps the profiler push/pop balanced even if drawing throws; flush
        // runs only when rendering completes normally.
        Profiler.get().push("melvinia_knot");
        try {
            DrawBuffers buffers = new DrawBuffers(collector, null);
            renderInner(holder, stack, context, renderState, poseStack, buffers);
            buffers.flush();
        } finally {
            Profiler.get().pop();
        }
    }

    private static void renderInner(
            LivingEntity holder,
            ItemStack stack,
            ItemDisplayContext context,
            ItemStackRenderState renderState,
            PoseStack poseStack,
            DrawBuffers buffers) {
        // Only first-person and third-person hand postures.
        if (!context.firstPerson()
                && context != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && context != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            // GUI, ground, fixed and head contexts draw nothing and publish no anchor.
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }

        // ----- state: live use from the entity, memory from us -----
        boolean usingThis = holder.isUsingItem()
                && holder.getUsedItemHand() == handOf(holder, context);
        // Interpolated use-ticks: smooth at any framerate.
        float useTicks = holder.getTicksUsingItem()
                + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        long now = Util.getMillis();
        int id = holder.getId();
        float charge = 0.0f;
        float fizzleCharge = -1.0f;
        boolean attuned = RhabdosItem.isConsecrated(stack);

        // Charge rises linearly over 100 use-ticks (50 ticks gives 0.5) and is clamped at 1. A
        // consecrated rod never charges here. LAST is refreshed every frame while charging.
        if (usingThis && !attuned) {
            charge = Math.min(1.0f, useTicks / 100.0f);
            LAST.put(id, new Seen(charge, now));
        } else {
            Seen last = LAST.get(id);
            // A rod that is now consecrated and whose last charging frame was at least 0.9 and
            // under 1000 ms ago is read as just struck.
            if (attuned && last != null && last.charge() >= 0.9f && now - last.atMs() < 1000L) {
                STRUCK.put(id, now); // a near-full charge just consecrated the rod: struck
                // Clearing LAST means a struck fires once per charge, and the fizzle does not also
                // draw.
                LAST.remove(id);
                last = null;
            }
            if (last != null) {
                // Example: a remembered 0.8 is 0.4 after 125 ms; past 250 ms the entry is dropped.
                if (now - last.atMs() > 250L) {
                    LAST.remove(id);
                } else {
                    // Fizzle: the remembered charge collapses over 250 ms.
                    fizzleCharge = last.charge() * (1.0f - (now - last.atMs()) / 250f);
                }
            }
        }
        // -1 means no struck state; otherwise this is the number of ms since the strike, from 0 to
        // 7000.
        long struckFor = -1;
        Long struckAt = STRUCK.get(id);
        if (struckAt != null) {
            if (now - struckAt > 7000) { // 7 s of afterglow
                STRUCK.remove(id);
            } else {
                struckFor = now - struckAt;
            }
        }

        // Idle seed brightness follows the stored fill of a consecrated rod.
        float seedGlow = attuned ? (float) (RhabdosItem.stored(stack) / RhabdosItem.capacity(stack)) : 0f;

        // Every exit after this point must pop; see both the early return and the end of the
        // method.
        poseStack.pushPose();
        // Pose first: the item layer's own transform places the rod.
        applyRodTransform(renderState, poseStack.last());
        // This is read after applyRodTransform, so it includes the item layer's transform.
        Matrix4f pose = poseStack.last().pose();

        // Anchor publishing: the tip position is handed to SiphonAnchors
        // under both cameras.
        Vector3f tipModel = pose.transformPosition(new Vector3f(KNOT_X, KNOT_Y, KNOT_Z));
        if (context.firstPerson()) {
            // Project the tip through the hand projection and modelview to
            // get its screen position.
            Matrix4f proj = ((GameRendererAccessor) mc.gameRenderer)
                    .melvinia$hudProjection().getMatrix(new Matrix4f());
            Vector4f view = new Matrix4f(RenderSystem.getModelViewStack())
                    .transform(new Vector4f(tipModel.x, tipModel.y, tipModel.z, 1.0f));
            // JOML writes the result into its argument, so the copy keeps view intact for view.z
            // below.
            Vector4f clip = proj.transform(new Vector4f(view));
            // Near-zero w would blow up the divide; the first-person anchor is then left as it was
            // for this frame. It receives NDC x and y plus view-space depth.
            if (Math.abs(clip.w) > 1.0e-6f) {
                SiphonAnchors.firstPerson(
                        clip.x / clip.w, clip.y / clip.w, view.z);
            }
        } else {
            // The pose is camera-relative: add the camera position for world space.
            SiphonAnchors.thirdPerson(id,
                    mc.gameRenderer.mainCamera().position().add(tipModel.x, tipModel.y, tipModel.z));
        }

        // Anchors are published above this exit, so a rod with nothing to glow still reports its
        // tip. The 0.002 cutoff matches the idle check below.
        if (charge <= 0.0f && fizzleCharge < 0.0f && struckFor < 0 && seedGlow <= 0.002f) {
            poseStack.popPose();
            return;
        }

        // First person draws straight into the buffers; third person goes
        // through the late glow consumers.
        VertexConsumer glow =
                (context.firstPerson() ? buffers : LateGlow.consumers(buffers))
                        .getBuffer(GlowLayers.ADDITIVE.apply(GLOW));

        // The seed still shows during a fizzle, because charge is 0 then.
        if (seedGlow > 0.002f && struckFor < 0 && charge <= 0.0f) {
            // Idle: glow seed at the head, scaled by the stored fill.
            float seed = 0.02f + 0.10f * seedGlow;
            knot(glow, pose, seed, 0.85f, 0.51f, 0.79f,
                    (0.30f + 0.50f * seedGlow) * FILL_GLOW);
            knot(glow, pose, seed * 0.45f, 0.97f, 0.90f, 0.95f,
                    (0.25f + 0.45f * seedGlow) * FILL_GLOW);
        }

        // ----- struck: flash + forking arcs -----
        if (struckFor >= 0) {
            if (struckFor < FORK_MS) {
                // k runs from 0 to 1 over 600 ms; at 300 ms the bloom is 0.85 and the alpha is
                // 0.5.
                float k = struckFor / (float) FORK_MS;
                float bloom = 0.35f + 1.0f * k;
                float af = 1.0f - k; // additive: the fade IS the alpha
                knot(glow, pose, bloom, 0.75f, 0.90f, 1.0f, af);
                knot(glow, pose, bloom * 0.4f, 1.0f, 1.0f, 1.0f, af);
            }
            // Forks weaken over the 7 s afterglow.
            electricity(glow, pose, now, 1.0f - struckFor / 7000.0f);
        }

        // ----- charging: bloom, halo, sparks -----
        // While a release fizzles, the bloom collapses from the remembered
        // charge; otherwise the live charge draws, and hums past
        // HUM_STOPS_AT. Sparks follow the live charge alone.
        float level = fizzleCharge >= 0.0f ? fizzleCharge : charge;
        if (level > 0.0f) {
            // Hum needs a live charge, never a fizzle; at 76 ticks the charge is 0.76.
            boolean hum = charge > 0.0f && useTicks >= HUM_STOPS_AT;
            // Hum: a fast abs(sin) pulse; otherwise a gentle flicker.
            float pulse = hum
                    ? 0.55f + 0.45f * (float) Math.abs(Math.sin(useTicks * 2.3))
                    : 0.85f + 0.15f * (float) Math.sin(useTicks * 0.9);
            // Half-size is 0.31 at level 1 and 0.18 at level 0.5.
            float bloomSize = 0.05f + 0.26f * level;
            // Outer halo plus white core, both pulsing.
            knot(glow, pose, bloomSize * (1.0f + 0.10f * (pulse - 0.85f)),
                    0.62f, 0.86f, 1.0f, 0.9f * pulse);
            knot(glow, pose, bloomSize * 0.4f, 1.0f, 1.0f, 1.0f, 1.0f * pulse);
            // Sparks stop at release and while humming.
            if (fizzleCharge < 0.0f && !hum) {
                sparks(glow, pose, useTicks, level);
            }
        }

        poseStack.popPose();
    }

    /**
     * Applies the first item layer's transform to the pose so the glow
     * lines up with the rod.
     */
    private static void applyRodTransform(ItemStackRenderState renderState, PoseStack.Pose pose) {
        ItemStackRenderStateAccessor accessor =
                (ItemStackRenderStateAccessor) renderState;
        // With no active layers the pose is left untouched, and the glow uses bare item space.
        if (accessor.melvinia$activeLayerCount() == 0) {
            return;
        }
        ((ItemLayerTransformInvoker)
                accessor.melvinia$layers()[0]).melvinia$applyTransform(pose);
    }

    /** Which hand a posture draw belongs to, from the context side and the main arm. */
    private static InteractionHand handOf(LivingEntity holder, ItemDisplayContext context) {
        // A right-side context with a right main arm, or a left-side context with a left main arm,
        // maps to MAIN_HAND; a mixed pairing maps to OFF_HAND.
        boolean rightPanel = context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        boolean rightArm = rightPanel == (holder.getMainArm()
                == HumanoidArm.RIGHT);
        return rightArm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /**
     * Sparks spawn near the tip, drift out along the rod, fade, and get
     * replaced - growing denser and larger with the charge.
     */
    private static void sparks(VertexConsumer c, Matrix4f pose, float ticks, float level) {
        // From 3 to 12 sparks; level 0.5 gives 7.
        int count = 3 + (int) (9.0f * level);
        float life = 14.0f; // ticks of lifetime
        for (int i = 0; i < count; i++) {
            // Evenly spread phases stagger the sparks; age stays in [0, 14).
            float phase = (i * life / (float) count);
            float age = (ticks + phase) % life;
            // Each lifetime gets a fresh wobble seed.
            int slot = (int) Math.floor((ticks + phase) / life);
            int h = (i * 73856093) ^ (slot * 19349663);
            // Each wobble starts within ±0.08 and grows up to 3.8 times that by age 14.
            float wobbleX = ((h >> 3 & 0xFF) / 255.0f - 0.5f) * 0.16f
                    * (1.0f + age / 5.0f);
            float wobbleZ = ((h >> 11 & 0xFF) / 255.0f - 0.5f) * 0.16f
                    * (1.0f + age / 5.0f);
            // Reach goes from 0.03 out to about 1.0 blocks over a lifetime.
            float reach = 0.03f + age * 0.070f;
            float x = KNOT_X + AX_X * reach + wobbleX;
            float y = KNOT_Y + AX_Y * reach;
            float z = KNOT_Z + wobbleZ;
            float size = 0.030f + 0.030f * level;
            // Alpha fades linearly from 1 to 0 over the spark's life.
            float a = 1.0f - age / life;
            quad(c, pose, x, y, z, size, 0.8f, 0.92f, 1.0f, a, 0);
            quad(c, pose, x, y, z, size, 0.8f, 0.92f, 1.0f, a, 1);
        }
    }

    /**
     * Forking discharge crackles: 2-7 jagged polylines running down the
     * rod, rekeyed every 90 ms, brightening with {@code strength}.
     */
    private static void electricity(VertexConsumer c, Matrix4f pose, long now, float strength) {
        int slot = (int) (now / 90L); // ~11 rekeys/second
        // Strength 1 gives 7 branches, 0.5 gives 5 (Math.round(2.5) = 3), and 0 gives 2.
        int branches = 2 + Math.round(5.0f * strength);
        for (int b = 0; b < branches; b++) {
            int h = RenderVerts.hash(b, slot);
            // The top 12 hash bits give a value below 1, so at strength 1 every branch draws;
            // weaker strength skips more of them.
            if ((h >>> 20) / 4096f > 0.25f + 0.75f * strength) {
                continue; // the discharge gutters between bursts
            }
            // Fork origin along the rod, near the knot.
            float s = frac(h) * 1.9f;
            float baseAngle = frac(h >> 8) * 6.2832f;
            float lift = 0.06f + 0.05f * frac(h >> 16);
            // cos goes across the rod in the model plane and sin goes along z, which places the
            // origin on a ring of radius lift around the axis.
            float x = KNOT_X - AX_X * s + ACROSS_X * (float) Math.cos(baseAngle) * lift;
            float y = KNOT_Y - AX_Y * s + ACROSS_Y * (float) Math.cos(baseAngle) * lift;
            float z = KNOT_Z + (float) Math.sin(baseAngle) * lift;
            // Alpha stays in the range 0.385 to 1.0.
            float alpha = (0.55f + 0.45f * strength) * (0.7f + 0.3f * ((h >>> 24) / 256f));
            // White core: the fork origin, from which the blue zigzag runs.
            spot(c, pose, x, y, z, 0.030f, 1.0f, 1.0f, 1.0f, alpha);
            int steps = 4;
            for (int i = 1; i <= steps; i++) {
                int hi = RenderVerts.hash(b * 31 + i, slot);
                float s2 = s + i * 0.075f;
                // Each step jitters the angle by up to ±1.3 rad around the base angle.
                float a2 = baseAngle + (frac(hi) - 0.5f) * 2.6f;
                float lift2 = 0.04f + 0.08f * frac(hi >> 8);
                float x2 = KNOT_X - AX_X * s2 + ACROSS_X * (float) Math.cos(a2) * lift2;
                float y2 = KNOT_Y - AX_Y * s2 + ACROSS_Y * (float) Math.cos(a2) * lift2;
                float z2 = KNOT_Z + (float) Math.sin(a2) * lift2;
                segment(c, pose, x, y, z, x2, y2, z2, 0.014f, 0.80f, 0.92f, 1.0f, alpha);
                // The next segment starts where this one ended, which makes one connected zigzag.
                x = x2;
                y = y2;
                z = z2;
            }
        }
    }

    private static float frac(int h) {
        // Only the low 16 bits are used, giving [0, 1) in steps of 1/65536; the sign never
        // matters.
        return ((h & 0xFFFF) / 65536.0f);
    }

    /** Unit vector across the rod in the model plane, perpendicular to the axis. */
    private static final float ACROSS_X = COS45;
    private static final float ACROSS_Y = SIN45;

    /** Emit one crossed-quad spot. */
    private static void spot(
            VertexConsumer c, Matrix4f pose, float cx, float cy, float cz,
            float half, float r, float g, float b, float alpha) {
        quad(c, pose, cx, cy, cz, half, r, g, b, alpha, 0);
        quad(c, pose, cx, cy, cz, half, r, g, b, alpha, 1);
    }

    /**
     * Emit one electric segment from (x0,y0,z0) to (x1,y1,z1) as a pair of
     * perpendicular crossed quads built from a frame around the segment
     * axis. Alpha is brightness.
     */
    private static void segment(
            VertexConsumer c, Matrix4f pose,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float half, float r, float g, float b, float alpha) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float dz = z1 - z0;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length segment would divide by zero below, so it is skipped.
        if (length < 1.0e-5f) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        // Perpendicular frame: u = normalize(axis × Z) (or X when the axis
        // is near Z), v = axis × u.
        float ux;
        float uy;
        float uz;
        float ax = 0.0f;
        float ay = 0.0f;
        float az = 1.0f;
        // When the axis is nearly along Z, its cross product with Z nears zero, so X is used
        // instead.
        if (Math.abs(dz) > 0.9f) {
            ax = 1.0f;
            az = 0.0f;
        }
        ux = dy * az - dz * ay;
        uy = dz * ax - dx * az;
        uz = dx * ay - dy * ax;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul;
        uy /= ul;
        uz /= ul;
        // v is unit length without normalizing, since the axis and u are both unit and
        // perpendicular.
        float vx = dy * uz - dz * uy;
        float vy = dz * ux - dx * uz;
        float vz = dx * uy - dy * ux;

        for (float[] basis : new float[][]{{ux, uy, uz}, {vx, vy, vz}}) {
            float bx = basis[0] * half;
            float by = basis[1] * half;
            float bz = basis[2] * half;
            float[][] p = {
                    {x0 - bx, y0 - by, z0 - bz},
                    {x1 - bx, y1 - by, z1 - bz},
                    {x1 + bx, y1 + by, z1 + bz},
                    {x0 + bx, y0 + by, z0 + bz},
            };
            float[][] uv = {{0.5f, 0}, {0.5f, 1}, {0.99950004f, 1}, {0.99950004f, 0}};
            float[] n = {basis[0], basis[1], basis[2]};
            for (int i = 0; i < 4; i++) {
                vertex(c, pose, p[i], uv[i], r, g, b, alpha, n);
            }
            // Reversed winding with a negated normal gives the matching back face.
            for (int i = 3; i >= 0; i--) {
                vertex(c, pose, p[i], uv[i], r, g, b, alpha,
                        new float[]{-n[0], -n[1], -n[2]});
            }
        }
    }

    /** One seed/bloom element = three orthogonal crossed quads = a little ball. */
    private static void knot(
            VertexConsumer c, Matrix4f pose,
            float half, float r, float g, float b, float alpha) {
        // Three orthogonal planes read as a ball from any viewing angle.
        quad(c, pose, KNOT_X, KNOT_Y, KNOT_Z, half, r, g, b, alpha, 0);
        quad(c, pose, KNOT_X, KNOT_Y, KNOT_Z, half, r, g, b, alpha, 1);
        quad(c, pose, KNOT_X, KNOT_Y, KNOT_Z, half, r, g, b, alpha, 2);
    }

    /**
     * One double-sided quad of magic_glow.png: axis 0 = a z plane,
     * axis 1 = an x plane, otherwise a y plane.
     */
    private static void quad(
            VertexConsumer c, Matrix4f pose,
            float cx, float cy, float cz,
            float half, float r, float g, float b, float alpha, int axis) {
        float[][] p = switch (axis) {
            case 0 -> new float[][]{
                    {cx - half, cy - half, cz}, {cx + half, cy - half, cz},
                    {cx + half, cy + half, cz}, {cx - half, cy + half, cz},
            }; // z plane
            case 1 -> new float[][]{
                    {cx, cy - half, cz - half}, {cx, cy - half, cz + half},
                    {cx, cy + half, cz + half}, {cx, cy + half, cz - half},
            }; // x plane
            default -> new float[][]{
                    {cx - half, cy, cz - half}, {cx + half, cy, cz - half},
                    {cx + half, cy, cz + half}, {cx - half, cy, cz + half},
            }; // y plane
        };
        float[] n = axis == 0 ? new float[]{0, 0, 1}
                : axis == 1 ? new float[]{1, 0, 0} : new float[]{0, 1, 0};
        float[][] uv = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (int i = 0; i < 4; i++) {
            vertex(c, pose, p[i], uv[i], r, g, b, alpha, n);
        }
        for (int i = 3; i >= 0; i--) { // back face
            vertex(c, pose, p[i], uv[i], r, g, b, alpha,
                    new float[]{-n[0], -n[1], -n[2]});
        }
    }

    private static void vertex(
            VertexConsumer c, Matrix4f pose,
            float[] p, float[] uv, float r, float g, float b, float alpha, float[] n) {
        c.addVertex(pose, p[0], p[1], p[2])
                .setColor(r, g, b, alpha)
                .setUv(uv[0], uv[1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL)
                .setNormal(n[0], n[1], n[2]);
    }
}
