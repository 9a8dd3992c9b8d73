/*
 * Draws a focus reticle every frame from the level render callback, reading the current focus key
 * and progress from NumenBarClientState and turning them into flame geometry on a lens plane.
 * render first plays any pending release or gutter animation and flushes. It then resolves the key
 * ("e:" plus an entity id or "b:" plus a packed block position) to a centre and base size, and
 * draws the rim, the garland or completed ring, the corner comets and the spark or sunburst. All
 * state is static and shared between render, release and the two animations: snapshots of the last
 * focus and the last completed target, and start times that move from IDLE to ARMED to a real tick
 * time. Each drawing pass runs twice, once with only a solid consumer and once with only a
 * gradient consumer, and every primitive skips itself when its consumer is null.
 */
package com.melvinia.client.render;

import com.melvinia.client.NumenBarClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The discovery reticle: a flame garland tracing an orbit around the focused entity or block,
 * with four comet heads circling the corners.
 *
 * Everything is drawn on a camera-facing lens plane placed a fixed distance in front of the eye,
 * so the reticle keeps its screen size and is not hidden by the world.
 *
 * When focus is lost mid-way the partial garland unwinds (gutter); on release after completion
 * the ring shrinks, the centre flares and the corner heads fly outward.
 */
public final class DiscoveryReticleRenderer {

    // --- flame palette (colour toward the tip) --------------------------------
    private static final float CORE_R = 1.00f, CORE_G = 0.95f, CORE_B = 0.80f;
    /**
     * Together with CORE above, these stops form the ramp CORE, HOT, MID, EMB used by the garland
     * and the comets, with segment switches at 0.35 and 0.72 of the ramp parameter; RING colours
     * only the completed ring and its release shrink.
     */
    private static final float HOT_R = 1.00f, HOT_G = 0.72f, HOT_B = 0.28f;
    private static final float MID_R = 1.00f, MID_G = 0.45f, MID_B = 0.10f;
    private static final float EMB_R = 0.85f, EMB_G = 0.22f, EMB_B = 0.04f;
    private static final float RING_R = 1.00f, RING_G = 0.81f, RING_B = 0.47f;

    // --- geometry + pacing ----------------------------------------------------
    private static final float LENS_Y = 1.0f;      // vertical scale of the orbit
    /**
     * quadS lifts any alpha between about 0.18 and this value up to it, and band skips its solid
     * strip entirely when solidPeak is below it.
     */
    private static final float FLOOR = 0.20f;      // minimum solid alpha
    /**
     * Packed lightmap value with block and sky light both at 15, so solid quads are not darkened
     * by world lighting.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    private static final float TAU = (float) (Math.PI * 2.0);
    /**
     * A quarter turn (π/2), where sin is 1, so the garland and the gutter embers start at the
     * positive y of the lens plane.
     */
    private static final float START = TAU * 0.25f;
    /**
     * Segment count for a full circle; the garland uses a share of it proportional to its front,
     * and the completed and release rings use all of it.
     */
    private static final int TRAIL_SEGS = 96;
    /**
     * Added per tick to the garland's start angle, so one revolution takes about 2π / 0.0055 ≈
     * 1142 ticks.
     */
    private static final float SPIN = 0.0055f;      // rad per game tick
    /**
     * render divides progress × focusRequired by this; the reticle appears once the result passes
     * 0.35, i.e. after 2.1 units of that product.
     */
    private static final float IGNITE_TICKS = 6f;
    // --- corner heads ---------------------------------------------------------
    private static final float CORNER_SPIN = 0.027925f; // ~1.6 deg/tick
    private static final float CORNER_WIDE = 1.65f;     // start radius scale (wide)
    private static final float CORNER_CLOSE = 1.0f;     // settled radius scale
    /**
     * drawCorners divides this by √2, so each tail sweeps about 0.71 / 1.414 ≈ 0.50 rad whatever
     * the orbit radius is.
     */
    private static final float CORNER_TAIL = 0.71f;     // tail sweep as fraction of orbit span
    private static final float CORNER_BALL = 0.0525f;   // fireball radius scale
    // --- screen-forward lens plane ---------------------------------------------
    private static final double EYE_DIST = 0.35;        // lens plane distance from the eye
    /**
     * Caps the lens-space radius at distance × 0.68; at distance 1 a block (base 0.85, garland
     * radius up to 0.935) is limited to 0.68.
     */
    private static final float MAX_ANGULAR = 0.68f;     // radius cap relative to camera distance
    // --- LOD --------------------------------------------------------------------
    private static final float PX_FLOOR = 0.0021f;
    private static final float DETAIL_PX = 0.055f;   // mark size above which ornaments are drawn
    // --- view bob cancellation --------------------------------------------------
    // The lens plane sits in the level, so the view bob moves it; it is counter-translated by hand,
    // less so the farther the plane is scaled from the eye.
    private static final float BOB_FOLLOW = 5.0f;
    /**
     * Sentinel start times. Real times are never negative, because render's time is a modulo plus
     * a partial tick. ARMED means the animation should latch the current time on its next draw
     * call, and IDLE means it is not running.
     */
    private static final double IDLE = -1.0;
    private static final double ARMED = -2.0;

    /**
     * Snapshot of the most recent resolved focus, refreshed on every frame with a focus; render
     * hands it to the gutter fields when focus is lost mid-way.
     */
    private static Vec3 lastCenter;
    private static float lastBase;
    private static float lastProgress;
    private static boolean hadFocus;

    /**
     * Release animation state: the start time (IDLE, ARMED or a latched tick time) plus the centre
     * and base copied from the done snapshot by release().
     */
    private static double releaseStart = IDLE;
    private static Vec3 releaseCenter;
    private static float releaseBase;
    /**
     * Same IDLE/ARMED/time convention as releaseStart.
     */
    private static double gutterStart = IDLE;

    /**
     * Key whose reticle stays hidden after a release; render returns early while the focus key
     * equals it, and clears it when focus goes away.
     */
    private static String spentKey = null;
    /**
     * Frozen copy of the last focus snapshot, taken when focus is lost before completion;
     * drawGutter unwinds from these values.
     */
    private static Vec3 gutterCenter;
    private static float gutterBase;
    private static float gutterProgress;
    /**
     * Last target that reached progress 1 or more; release() reads these, so a release can only
     * start once some target has completed since the last reset.
     */
    private static String doneKey = null;
    private static Vec3 doneCenter;
    private static float doneBase;
    /**
     * Level instance seen on the previous frame; a different instance makes render call reset.
     */
    private static ClientLevel lastWorld = null;

    private DiscoveryReticleRenderer() {}

    /**
     * Returns every field to its initial value, including lastWorld, so render sets lastWorld
     * again right after calling this.
     */
    public static void reset() {
        lastCenter = null;
        lastBase = 0;
        lastProgress = 0;
        hadFocus = false;
        releaseStart = IDLE;
        releaseCenter = null;
        releaseBase = 0;
        gutterStart = IDLE;
        gutterCenter = null;
        gutterBase = 0;
        gutterProgress = 0;
        spentKey = null;
        doneKey = null;
        doneCenter = null;
        doneBase = 0;
        lastWorld = null;
    }

    /** Places a camera-facing plane at a fixed eye distance in the direction of the centre. */
    private static Matrix4f lensPlane(PoseStack poseStack, Camera camera, Vec3 center, double distance) {
        final Vec3 cameraPosition = camera.position();
        // Scale factor from world offset to lens plane: with the centre 7 blocks away, alpha =
        // 0.35 / 7 = 0.05, so the plane sits 0.35 along the eye-to-centre direction. The 0.25
        // floor bounds it, so at 0.1 blocks alpha is 1.4 rather than 3.5.
        final double alpha = EYE_DIST / Math.max(0.25, distance);
        poseStack.translate(
                (center.x - cameraPosition.x) * alpha,
                (center.y - cameraPosition.y) * alpha,
                (center.z - cameraPosition.z) * alpha);
        // After this rotation the local x and y axes are the camera's screen axes, so the drawers'
        // 2D coordinates lie in a plane facing the eye.
        poseStack.rotate(camera.rotation());
        // Called before scaling, so the bob offset is applied in camera-aligned axes at unscaled
        // size.
        cancelBob(poseStack, alpha);
        final float scale = (float) alpha;
        // Uniform scale by the same alpha as the translation, so a ring of radius r in lens units
        // covers the same angle on screen as a ring of radius r at the real centre.
        poseStack.scale(scale, scale, scale);
        return poseStack.last().pose();
    }

    /** Counter-translates the view bob so the lens plane stays steady on screen. */
    private static void cancelBob(PoseStack poseStack, double alpha) {
        final Minecraft mc = Minecraft.getInstance();
        // Nothing to cancel when view bobbing is switched off in the options.
        if (mc == null || mc.options == null || !mc.options.bobView().get()) return;
        final CameraEntityRenderState entityState = mc.gameRenderer.gameRenderState()
                .levelRenderState.cameraRenderState.entityRenderState;
        // Only a player camera bobs.
        if (!entityState.isPlayer) return;
        final float walkDist = entityState.backwardsInterpolatedWalkDistance;
        final float bob = entityState.bob;
        // Counter-translation shrinks as the plane nears the eye. Examples are on BOB_FOLLOW.
        final float pitchAlpha = Math.max(0f, 1f - BOB_FOLLOW * (float) alpha);
        // Horizontal sway is halved, vertical bounce is kept at full strength.
        poseStack.translate(
                -Mth.sin(walkDist * Mth.PI) * bob * 0.5f * pitchAlpha,
                Math.abs(Mth.cos(walkDist * Mth.PI) * bob) * pitchAlpha,
                0f);
    }

    /** Starts the release animation at the last completed focus target. */
    public static void release() {
        if (doneCenter == null) return; // nothing has completed
        releaseCenter = doneCenter;
        releaseBase = doneBase;
        // ARMED instead of a time because release() has no tick time; drawRelease latches the time
        // on the next frame.
        releaseStart = ARMED;
        // Hides the completed target's live reticle while and after the release animation plays,
        // until focus is lost.
        spentKey = doneKey;
        // A release cancels any unwinding in progress so the two animations do not overlap.
        gutterStart = IDLE;
    }

    public static void render(WorldRenderContext ctx) {
        final Minecraft mc = Minecraft.getInstance();
        final PoseStack poseStack = ctx.matrixStack();
        final DrawBuffers consumers = ctx.consumers();
        final Camera camera = ctx.camera();
        final ClientLevel world = mc.level;
        // Skips the whole frame, including running animations, when there is no player, level or
        // render context.
        if (mc.player == null || world == null || poseStack == null || consumers == null || camera == null) return;

        // Prefer the glow target; falls back to the context's buffers.
        final DrawBuffers buffers = AfterPackGlow.or(consumers);
        final float partialTick = ctx.tickCounter().getGameTimeDeltaPartialTick(false);
        // Game time wraps at 24000, so this runs from 0 up to just below 24000. A start time
        // latched just before the wrap makes the next phase negative, and drawRelease and
        // drawGutter then end their animation.
        final float time = (world.getGameTime() % 24000L) + partialTick;
        // A new level instance drops every snapshot and animation, so nothing from the previous
        // level's coordinates is drawn.
        if (world != lastWorld) { reset(); lastWorld = world; }

        // Animations draw before the live reticle and are flushed separately. They still run on
        // frames where focus is missing or render returns early below.
        drawRelease(poseStack, buffers, camera, time);
        drawGutter(poseStack, buffers, camera, time);
        flush(buffers);

        final String key = NumenBarClientState.currentFocusKey();
        if (key == null) {
            // Focus lost before completion: hand the partial garland to the gutter animation.
            if (hadFocus && lastProgress > 0.03f && lastProgress < 1f
                    && lastCenter != null && releaseStart == IDLE) {
                gutterCenter = lastCenter;
                gutterBase = lastBase;
                gutterProgress = lastProgress;
                gutterStart = ARMED;
            }
            // Clearing spentKey here lets a released target show its reticle again the next time
            // it is focused.
            hadFocus = false;
            spentKey = null;
            return;
        }

        final float progress = NumenBarClientState.currentFocusProgress();
        final Vec3 center;
        final float base;
        // Entity keys carry the entity id after "e:"; a missing or removed entity ends the frame
        // without touching any snapshot.
        if (key.startsWith("e:")) {
            final Entity entity = world.getEntity(Integer.parseInt(key.substring(2)));
            if (entity == null || entity.isRemoved()) return;
            // Centre at half the bounding-box height above the interpolated position.
            center = entity.getPosition(partialTick).add(0, entity.getBbHeight() / 2.0, 0);
            // Size follows the larger bounding-box side plus a margin: a 0.6 × 1.8 box gives 1.8 ×
            // 0.68 + 0.28 = 1.504.
            base = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 0.68f + 0.28f;
        } else if (key.startsWith("b:")) {
            // Block keys carry a packed BlockPos long after "b:"; blocks use a fixed base of 0.85.
            center = Vec3.atCenterOf(BlockPos.of(Long.parseLong(key.substring(2))));
            base = 0.85f;
        } else {
            return;
        }
        // Refreshed on every focused frame, so the gutter hand-off uses the last position and
        // progress.
        lastCenter = center;
        lastBase = base;
        lastProgress = progress;
        hadFocus = true;
        // Regaining any focus stops the gutter animation from the next frame on.
        gutterStart = IDLE;
        // A released target draws nothing, but the snapshots above are still updated.
        if (key.equals(spentKey)) return;

        final float drawProgress = Mth.clamp(progress, 0f, 1f);
        // Ease-out cubic of clamped progress: 0.5 gives 1 − 0.5³ = 0.875, so the garland races
        // early and slows near completion.
        final float front = 1f - (float) Math.pow(1f - drawProgress, 3.0);
        // Progress past 1 scaled by focusRequired. If focusRequired returns 40, progress 1.1 gives
        // overflow 4 and, below, burst 4 / 8 = 0.5.
        final float overflow = progress > 1f
                ? (progress - 1f) * NumenBarClientState.focusRequired() : 0f;
        final boolean complete = progress >= 1f;
        // Recorded on every complete frame, so release() always uses the latest completed target
        // and its current centre.
        if (complete) {
            doneKey = key;
            doneCenter = center;
            doneBase = base;
        }
        // Camera distance drives the detail test, the radius cap and the lens plane. For a block
        // (base 0.85) the detail test holds only while 0.85 / distance > 0.055, so below about
        // 15.5 blocks.
        final double dist = camera.position().distanceTo(center);
        // Minimum line width on the lens plane.
        final float unit = 0.00073499995f;
        // Ornaments are only drawn when the mark is large enough on screen.
        final boolean detailed = base / Math.max(1.0, dist) > DETAIL_PX;
        final float fade = 0.62f + 0.38f * (1f - (float) Mth.clamp((dist - 3.0) / 26.0, 0.0, 1.0));
        if (releaseStart != IDLE) return; // the release animation owns the reticle

        // --- screen-forward lens plane for garland + corner heads ---
        poseStack.pushPose();
        // All geometry below is in lens-plane units relative to the target centre at (0, 0).
        final Matrix4f alt = lensPlane(poseStack, camera, center, dist);
        final float garlandAngle = time * SPIN;
        // Radius eases from 1.1 × base at front 0 to 0.92 × base at front 1, capped by distance ×
        // MAX_ANGULAR. For a block at distance 1: min(0.935, 0.68) = 0.68.
        final float settle = Math.min(base * (1.1f - 0.18f * front),
                (float) dist * MAX_ANGULAR);
        // Fraction of the uncapped radius kept by the cap (0.68 / 0.935 ≈ 0.73 above, otherwise
        // 1); the corner radius is scaled by it so the comets shrink with the garland.
        final float alpha = settle / (base * (1.1f - 0.18f * front));
        // Below 0.35 nothing is drawn. If focusRequired is 40, progress 0.05 gives 2 / 6 ≈ 0.33,
        // still hidden; from progress 0.0525 the reticle appears and the comet heads grow with
        // ignite until 6.
        final float ignite = Mth.clamp(progress * NumenBarClientState.focusRequired() / IGNITE_TICKS,
                0f, 1f);
        // Progress beyond completion drives the sunburst.
        final float burst = complete
                ? Mth.clamp(overflow / 8f, 0f, 1f) : 0f;
        // Completed-ring alpha scale, falling from 1 to 0.6 as the burst plays out.
        final float ringA = 0.60f + 0.40f * (1f - burst);

        // Pass 0 gets only the solid see-through layer and pass 1 only the gradient layer; each
        // call below gets null for the other, so solid quads land in pass 0 and gradients in pass
        // 1.
        for (int pass = 0; pass < 2; pass++) {
            final boolean ray = pass == 1;
            final VertexConsumer consumer = buffers.getBuffer(ray
                    ? RenderTypes.dragonRays() : GlowLayers.textBackgroundSeeThrough());
            final VertexConsumer solid = ray ? null : consumer;
            final VertexConsumer gradient = ray ? consumer : null;
            // The 0.35 threshold also hides the corner heads while ignite is small, though their
            // size already scales with ignite.
            if (ignite > 0.35f) {
                drawRim(solid, gradient, alt, base, settle, unit, time);
                if (complete) {
                    // Solid half-width of the completed ring, never thinner than unit; the glow
                    // feathers 3.6 times that on each side.
                    float ringT = Math.max(base * 0.0562f, unit);
                    band(solid, gradient, alt, settle, ringT, ringT * 3.6f,
                            RING_R, RING_G, RING_B, Math.max(FLOOR, 0.85f * ringA), 0.52f * ringA,
                            TRAIL_SEGS);
                } else {
                    drawGarland(solid, gradient, alt, base, settle, garlandAngle, drawProgress, 1f,
                            unit, detailed, time, false);
                }
                // Heads grow from 78% to 100% with front, scale by ignite, and once complete pulse
                // between 0.6 and 1.0 of that size.
                float ballScale = (0.78f + 0.22f * front)
                        * ignite * (complete
                        ? (0.8f + 0.2f * Mth.sin(time * 0.9f)) : 1f);
                // Corner radius contracts from 1.65 × base at front 0 to CORNER_CLOSE × base at
                // front 1, times the cap fraction alpha.
                drawCorners(solid, gradient, alt, base, base * (CORNER_WIDE
                        - 0.65f * front) * alpha,
                        ballScale, time * CORNER_SPIN, unit, detailed, time);
                // The spark marks the moving front until completion; after it, the sunburst plays
                // until burst reaches 1.
                if (!complete) {
                    drawSpark(solid, gradient, alt, base, settle, garlandAngle, drawProgress, unit, detailed, time);
                } else if (burst < 1f) {
                    drawSunburst(gradient, alt, base, settle, burst, unit);
                }
            }
        }

        poseStack.popPose();
        // Pushes this frame's reticle geometry out before the next render call.
        flush(buffers);
    }

    private static void flush(DrawBuffers buffers) { buffers.flush(); }

    /** Soft ember glow ring just outside the garland, with a slow breathing pulse. */
    private static void drawRim(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt,
                                float base, float fatness, float unit, float time) {
        // Sits 5.5% outside the garland radius; breath swings between 0.70 and 1.0 over about 146
        // ticks (2π / 0.043).
        float ringR = fatness * 1.055f;
        float ringFade = Math.max(base * 0.075f, unit * 3f);
        float breath = 0.85f + 0.15f * Mth.sin(time * 0.043f);
        // Glow band only; no solid line.
        band(null, gradient, alt, ringR, Math.max(base * 0.010f, unit * 0.7f),
                ringFade, 0.85f, 0.22f, 0.04f, 0.0f, 0.16f * breath, 44);
    }

    /** The garland: a flame ribbon along the orbit up to the current front, white-hot at the
     *  front and cooling to embers toward the tail, with blooms woven in when detailed.
     *  pinned=true uses one colour along the whole ribbon and draws no end cap. */
    private static void drawGarland(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt,
                                    float base, float radius, float endAngle, float front,
                                    float fade, float unit, boolean detailed, float time,
                                    boolean pinned) {
        // Segment count scales with front: front 0.5 gives 48 segments, and front 0.1 gives
        // round(9.6) = 10, raised to the minimum of 12.
        int segments = Math.max(12, Math.round(TRAIL_SEGS * Math.max(front, 0.04f)));
        float px = 0f, py = 0f;
        float pOx = 0f, pOy = 0f, tailW = 0f, prevTailA = 0f;
        float halfW = 0f, pRs = 0f, pRg = 0f, pRb = 0f;
        float pva = 0f;

        for (int k = 0; k <= segments; k++) {
            float t = front * ((float) k / segments);
            // t runs from 0 (the fixed start at START + endAngle) to front, and the angle
            // decreases as t grows, so the ribbon winds clockwise from the start.
            float theta = START - TAU * t + endAngle;
            float cx = Mth.cos(theta), sy = Mth.sin(theta);
            float x = cx * radius;
            float y = sy * radius * LENS_Y;

            // 0 at the leading tip and 1 at the tail once front is 0.06 or more. Example: front
            // 0.5, t 0.25 gives life 0.5, blending HOT toward MID with u ≈ 0.41.
            float life = pinned ? 0.5f : (front - t) / Math.max(0.06f, front);
            float rs, rg, rb;
            if (life < 0.35f) {
                float u = life / 0.35f;
                rs = Mth.lerp(u, CORE_R, HOT_R);
                rg = Mth.lerp(u, CORE_G, HOT_G);
                rb = Mth.lerp(u, CORE_B, HOT_B);
            } else if (life < 0.72f) {
                float u = (life - 0.35f) / 0.37f;
                rs = Mth.lerp(u, HOT_R, MID_R);
                rg = Mth.lerp(u, HOT_G, MID_G);
                rb = Mth.lerp(u, HOT_B, MID_B);
            } else {
                float u = (life - 0.72f) / 0.28f;
                rs = Mth.lerp(u, MID_R, EMB_R);
                rg = Mth.lerp(u, MID_G, EMB_G);
                rb = Mth.lerp(u, MID_B, EMB_B);
            }

            float edge = life;
            // Width bulge peaks where 1 − 2.2 × life = 0.5, life ≈ 0.23, and drops back to 0.55 at
            // the tip and from life ≈ 0.45 onward.
            float falloff = 0.55f + 0.45f * Mth.sin((float) Math.PI * Mth.clamp(1.0f - edge * 2.2f, 0f, 1f));
            float tOx = Mth.lerp(Mth.clamp(front / 0.25f, 0f, 1f), 0.60f, 0.18f);
            // Tail taper: with front at least 0.25, tOx is 0.18, so widths fall linearly to zero
            // over the last 18% of life; shorter garlands taper over a longer share (front 0.1
            // gives 0.43).
            float fold = pinned ? 1f : Mth.clamp(edge > 1f - tOx ? (1f - edge) / tOx : 1f, 0f, 1f);
            // flicker: two travelling waves along the ribbon
            float jitH = 0.88f + 0.12f * Mth.sin(t * TAU * 3f + time * 0.42f)
                    + 0.06f * Mth.sin(t * TAU * 7f - time * 0.27f);

            // Both terms are multiplied by fold, so the tail narrows to zero even where the unit
            // minimum would otherwise apply.
            float coreW = Math.max(base * (0.032f + 0.044f * falloff) * jitH * fold, unit * fold * (1f + 0.7f * falloff));
            float echoW = coreW * 3.6f;
            float coreA = Math.max(FLOOR, (0.7f + 0.3f * (1f - edge)) * fade * jitH);
            float auraA = (0.30f + 0.44f * (1f - edge)) * fade * jitH * fold;

            float tx = cx, ty = sy * LENS_Y;
            float tlen = Mth.sqrt(tx * tx + ty * ty);
            // (cx, sy × LENS_Y) is the outward radial direction, so ribbon widths are laid out
            // across the orbit, inward and outward.
            float nx = tx / tlen, ny = ty / tlen;

            // Each segment joins the previous sample's widths to the current ones, so the strip
            // stays continuous; colour and alpha are averaged over the two samples. The outer aura
            // spans the full echo width and the inner one 62% of it.
            if (k > 0) {
                quadS(solid, alt, px - pOx * halfW, py - pOy * halfW,
                        px + pOx * halfW, py + pOy * halfW,
                        x + nx * coreW, y + ny * coreW, x - nx * coreW, y - ny * coreW,
                        (rs + pRs) * 0.5f, (rg + pRg) * 0.5f, (rb + pRb) * 0.5f, (coreA + pva) * 0.5f);
                gradQuad(gradient, alt, px, py, prevTailA, px + pOx * tailW, py + pOy * tailW, 0f,
                        x + nx * echoW, y + ny * echoW, 0f, x, y, auraA,
                        (rs + pRs) * 0.5f, (rg + pRg) * 0.5f, (rb + pRb) * 0.5f);
                gradQuad(gradient, alt, px, py, prevTailA, px - pOx * tailW * 0.62f, py - pOy * tailW * 0.62f, 0f,
                        x - nx * echoW * 0.62f, y - ny * echoW * 0.62f, 0f, x, y, auraA,
                        (rs + pRs) * 0.5f, (rg + pRg) * 0.5f, (rb + pRb) * 0.5f);
            }
            // decorative bloom every eighth segment, only when detailed
            if (detailed && k % 8 == 0 && life < 0.9f) {
                float bw = base * (0.09f + 0.09f * (1f - edge)) * (0.45f + 0.55f * Mth.sin(t * TAU * 5f + time * 0.36f));
                bloom(gradient, alt, x + nx * bw * 0.7f, y + ny * bw * 0.7f, bw,
                        rs, rg, rb, auraA * 0.75f);
            }

            // Carried into the next segment's quads and, after the loop, into the end cap at the
            // leading tip.
            pRs = rs; pRg = rg; pRb = rb; px = x; py = y; pOx = nx; pOy = ny;
            halfW = coreW; tailW = echoW; pva = coreA; prevTailA = auraA;
        }

        // A pinned ribbon ends without the disc and glow cap at its front.
        if (pinned) return;
        disc(solid, alt, px, py, halfW, pRs, pRg, pRb, pva);
        // (pOy, −pOx) points forward along the clockwise travel, so the half-disc bulges past the
        // front; its side radii (tailW outward, 0.62 × tailW inward) meet the two aura widths.
        flankCap(gradient, alt, px, py, pOx, pOy, pOy, -pOx, 0f,
                tailW, tailW * 0.62f, prevTailA, 1f, pRs, pRg, pRb);
    }

    /** Four comet heads on the diagonals, rotating together. */
    private static void drawCorners(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt, float base,
                             float radius, float ballScale, float rotation, float unit,
                             boolean detailed, float time) {
        if (ballScale <= 0.02f) return;
        // Heads sit at radius × √2, the corners of a square whose half-side is the given radius.
        float diagonal = radius * 1.41421356f;
        float ballR = Math.max(base * CORNER_BALL, unit * 2f);
        // The tail angle scales inversely with the orbit, so every tail spans about 0.50 rad.
        float sweep = radius * CORNER_TAIL / diagonal;
        for (int corner = 0; corner < 4; corner++) {
            // Evenly spaced at 45°, 135°, 225° and 315° plus the shared rotation; the seed offsets
            // each comet's wobble.
            float theta = rotation + (float) (Math.PI / 4.0 + corner * Math.PI * 0.5);
            comet(solid, gradient, alt, theta, diagonal, sweep, ballR, ballScale, unit, detailed, time,
                    corner * 1.7f);
        }
    }

    /** One comet: a fire head on the orbit with a tail trailing behind it, narrowing and
     *  cooling from white-hot to embers. */
    private static void comet(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt,
                       float centerAngle, float orbitRadius, float sweep, float ballR, float alpha,
                       float unit, boolean detailed, float time, float seed) {
        // 15 samples, 14 segments; sample 0 is the head and the tail trails toward lower angles,
        // behind the increasing rotation.
        final int steps = 14;
        float coreBase = ballR * 0.78f;
        float pOx = 0f, pOy = 0f, px = 0f, py = 0f, prevCoreW = 0f, prevTailW = 0f, prevCoreA = 0f, prevTailA = 0f;
        float pR = CORE_R, pG = CORE_G, pB = CORE_B;
        for (int k = 0; k <= steps; k++) {
            float tv = k / (float) steps;
            float a = centerAngle - sweep * tv;
            float cx = Mth.cos(a), sy = Mth.sin(a);
            float x = cx * orbitRadius;
            float y = sy * orbitRadius * LENS_Y;
            float tx = cx;
            float ty = sy * LENS_Y;
            // Guards the normalising division against a zero-length direction.
            float tlen = Math.max(1e-5f, Mth.sqrt(tx * tx + ty * ty));
            float nx = tx / tlen, ny = ty / tlen;
            // colour ramp: white head -> gold -> orange -> red tail.
            float rs, rg, rb;
            if (tv < 0.35f) {
                float u = tv / 0.35f;
                rs = Mth.lerp(u, CORE_R, HOT_R);
                rg = Mth.lerp(u, CORE_G, HOT_G);
                rb = Mth.lerp(u, CORE_B, HOT_B);
            } else if (tv < 0.72f) {
                float u = (tv - 0.35f) / 0.37f;
                rs = Mth.lerp(u, HOT_R, MID_R);
                rg = Mth.lerp(u, HOT_G, MID_G);
                rb = Mth.lerp(u, HOT_B, MID_B);
            } else {
                float u = (tv - 0.72f) / 0.28f;
                rs = Mth.lerp(u, MID_R, EMB_R);
                rg = Mth.lerp(u, MID_G, EMB_G);
                rb = Mth.lerp(u, MID_B, EMB_B);
            }
            float wob = 0.92f + 0.08f * Mth.sin(tv * TAU * 1.6f + time * 0.34f + seed);
            // the tail tapers continuously toward a thin strand
            float taper = (float) Math.pow(1f - tv, 0.85);
            float coreW = Math.max(coreBase * taper, unit * taper);
            float tailW = coreW * 3.2f;
            // Core alpha falls from 0.90 at the head to 0.58 at the tail end, never below FLOOR.
            float aV = Math.max(FLOOR, (0.90f - 0.32f * tv) * alpha * wob);
            // the glow fades in over the first fifth of the tail so the head stays clean
            float grow = Mth.clamp(tv / 0.20f, 0f, 1f);
            // Smoothstep of the first-fifth ramp, so the tail glow starts with zero slope at the
            // head.
            grow = grow * grow * (3f - 2f * grow);
            float tailA = (0.14f + 0.34f * (1f - tv)) * alpha * wob * taper * grow;
            // Same stitching as the garland: previous widths to current widths, with colours and
            // alphas averaged.
            if (k > 0) {
                quadS(solid, alt, px - pOx * prevCoreW, py - pOy * prevCoreW,
                        px + pOx * prevCoreW, py + pOy * prevCoreW,
                        x + nx * coreW, y + ny * coreW,
                        x - nx * coreW, y - ny * coreW,
                        (rs + pR) * 0.5f, (rg + pG) * 0.5f, (rb + pB) * 0.5f,
                        (aV + prevCoreA) * 0.5f);
                // Far away, the tail is only the solid core; the glow quads are skipped.
                if (detailed) {
                    gradQuad(gradient, alt, px, py, prevTailA, px + pOx * prevTailW, py + pOy * prevTailW, 0f,
                            x + nx * tailW, y + ny * tailW, 0f, x, y, tailA,
                            (rs + pR) * 0.5f, (rg + pG) * 0.5f, (rb + pB) * 0.5f);
                    gradQuad(gradient, alt, px, py, prevTailA, px - pOx * prevTailW, py - pOy * prevTailW,
                            0f, x - nx * tailW, y - ny * tailW, 0f, x, y, tailA,
                            (rs + pR) * 0.5f, (rg + pG) * 0.5f, (rb + pB) * 0.5f);
                }
            }
            pR = rs; pG = rg; pB = rb;
            px = x; py = y; pOx = nx; pOy = ny;
            prevCoreW = coreW; prevTailW = tailW; prevCoreA = aV; prevTailA = tailA;
        }
        float hc = Mth.cos(centerAngle), hs = Mth.sin(centerAngle);
        float hx = hc * orbitRadius, hy = hs * orbitRadius * LENS_Y;
        if (detailed) {
            // Extra bloom offset 0.55 × ballR along the direction of motion, so light leads the
            // head.
            bloom(gradient, alt, hx - hs * ballR * 0.55f, hy + hc * ballR * 0.55f * LENS_Y, ballR * 1.25f,
                    CORE_R, CORE_G, CORE_B, 0.30f * alpha);
        }
        fireHead(solid, gradient, alt, hx, hy, ballR, alpha, detailed);
    }

    /** The comet head: glow blooms under a hot disc with a white core. */
    private static void fireHead(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt,
                          float x, float y, float r, float alpha, boolean detailed) {
        // Heads are dropped once the fade-in or fade-out scale is 0.02 or less.
        if (alpha <= 0.02f) return;
        if (detailed) {
            bloom(gradient, alt, x, y, r * 3.4f, MID_R, MID_G, MID_B, 0.32f * alpha);
            bloom(gradient, alt, x, y, r * 2.0f, HOT_R, HOT_G, HOT_B, 0.48f * alpha);
        } else {
            // far away: a single bloom
            bloom(gradient, alt, x, y, r * 2.4f, HOT_R, HOT_G, HOT_B, 0.42f * alpha);
        }
        // Solid disc drawn over the blooms, then a white core at 55% of the radius.
        disc(solid, alt, x, y, r, HOT_R, HOT_G, HOT_B, 0.90f * alpha);
        disc(solid, alt, x, y, r * 0.55f, CORE_R, CORE_G, CORE_B, 0.96f * alpha);
    }

    /** The glowing spark at the garland's leading end; when detailed, embers drift off it. */
    private static void drawSpark(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt,
                           float base, float radius, float endAngle, float front, float unit, boolean detailed, float time) {
        // Same angle formula as the garland's leading tip, so the spark sits on the front.
        float theta = START - TAU * front + endAngle;
        float swell = 1f + 0.02f * Mth.sin(time * 0.50f);
        float lead = radius * swell;
        float px = Mth.cos(theta) * lead;
        float py = Mth.sin(theta) * lead * LENS_Y;
        float pulse = 0.86f + 0.14f * Mth.sin(time * 0.9f);

        bloom(gradient, alt, px, py, base * 0.46f * pulse, MID_R, MID_G, MID_B, 0.34f);
        bloom(gradient, alt, px, py, base * 0.24f * pulse, HOT_R, HOT_G, HOT_B, 0.55f);
        bloom(gradient, alt, px, py, base * 0.11f * pulse, CORE_R, CORE_G, CORE_B, 0.80f);
        disc(solid, alt, px, py, Math.max(base * 0.048f, unit * 2.0f), CORE_R, CORE_G, CORE_B, 0.95f);

        if (!detailed) return;
        // A few embers drift outward and up from the spark, shrinking and fading.
        for (int i = 0; i < 6; i++) {
            // Each ember cycles over about 18.2 ticks (1 / 0.055), staggered by 0.163 of a cycle,
            // and rises by up to 0.1 × base as it ages.
            float life = ((time * 0.055f) + i * 0.163f) % 1.0f;
            float a = theta + 1.4f + i * 0.90f;
            float dist = base * (0.10f + 0.55f * life);
            float sx = px + Mth.cos(a) * dist;
            float sy = py + Mth.sin(a) * dist * LENS_Y + life * base * 0.10f;
            float sa = base * 0.055f * (1f - life);
            // Small or old embers are skipped; for small bases that can be every ember.
            if (sa < 0.004f) continue;
            bloom(gradient, alt, sx, sy, sa * 2.4f, EMB_R, EMB_G, EMB_B, 0.42f * (1f - life));
        }
    }

    /** Completion burst: a central flare, an expanding glow ring and twelve fading rays. */
    private static void drawSunburst(VertexConsumer gradient, Matrix4f alt, float base, float radius,
                                     float burst, float unit) {
        // The flare grows from 0.7 × base to 2.2 × base while its alpha falls with the square of
        // fadeOut.
        float fadeOut = 1f - burst;
        bloom(gradient, alt, 0f, 0f, base * (0.7f + 1.5f * burst), CORE_R, CORE_G, CORE_B,
                0.75f * fadeOut * fadeOut);
        // The glow ring moves out to 1.7 × the radius while thinning and fading with fadeOut.
        band(null, gradient, alt, radius * (1f + 0.7f * burst), base * 0.02f * fadeOut,
                Math.max(base * 0.16f * fadeOut, unit * 2.5f * fadeOut), HOT_R, HOT_G, HOT_B,
                0f, 0.7f * fadeOut, 48);
        // Rays finish at burst 0.75; rayT maps that span to 0..1. At burst 0.375, rayT is 0.5: the
        // rays start at 1.17 × radius, are 0.275 × base long and keep half their alpha.
        if (burst < 0.75f) {
            float rayT = burst / 0.75f;
            for (int i = 0; i < 12; i++) {
                float a = TAU * i / 12f;
                float c = Mth.cos(a), s = Mth.sin(a);
                float inner = radius * (1.02f + 0.3f * rayT);
                float outer = inner + base * 0.55f * (1f - rayT);
                float halfW = base * 0.055f * (1f - rayT);
                float rayA = 0.6f * (1f - rayT);
                // The last two vertices coincide, so each ray is a triangle fading from its base
                // to a point.
                gradQuad(gradient, alt, c * inner - s * halfW, s * inner * LENS_Y + c * halfW, rayA,
                        c * inner + s * halfW, s * inner * LENS_Y - c * halfW, rayA,
                        c * outer, s * outer * LENS_Y, 0f,
                        c * outer, s * outer * LENS_Y, 0f, CORE_R, CORE_G, CORE_B);
            }
        }
    }

    /** Release animation: the ring shrinks, the centre flares and the corner heads fly outward. */
    private static void drawRelease(PoseStack poseStack, DrawBuffers buffers, Camera camera,
                             float time) {
        if (releaseStart == IDLE) return;
        // Latches the first drawn frame as the start, so the 9-tick run begins when drawing does,
        // not when release() was called.
        if (releaseStart == ARMED) releaseStart = time;
        final float shellPhase = (time - (float) releaseStart) / 9.0f;
        // Ends the animation after 9 ticks, on a negative phase after the time wraps, or if no
        // centre was stored.
        if (shellPhase < 0f || shellPhase >= 1f || releaseCenter == null) {
            releaseStart = IDLE;
            return;
        }
        final double dist = camera.position().distanceTo(releaseCenter);
        poseStack.pushPose();
        final Matrix4f alt = lensPlane(poseStack, camera, releaseCenter, dist);
        // Squared phase: the shrink and corner flight start slowly and speed up.
        final float tc = shellPhase * shellPhase;

        for (int pass = 0; pass < 2; pass++) {
            final boolean ray = pass == 1;
            final VertexConsumer consumer = buffers.getBuffer(ray
                    ? RenderTypes.dragonRays() : GlowLayers.textBackgroundSeeThrough());
            final VertexConsumer solid = ray ? null : consumer;
            final VertexConsumer gradient = ray ? consumer : null;
            // Starts at the completed ring's size (0.92 × base capped by distance) and shrinks to
            // 10% of it.
            float fatRadius = Math.min(releaseBase * 0.92f, (float) dist * MAX_ANGULAR) * (1f - 0.90f * tc);
            float coreF = 1f - 0.90f * tc;
            float taperF = 0.75f + 0.45f * tc;
            float baseRadius = Math.max(releaseBase * 0.0562f * coreF, 0.00073499995f);
            band(solid, gradient, alt, fatRadius, baseRadius, baseRadius * 3.6f,
                    RING_R, RING_G, RING_B, Math.max(FLOOR, 0.85f * taperF), 0.52f * taperF,
                    TRAIL_SEGS);
            bloom(gradient, alt, 0f, 0f, releaseBase * (0.15f + 0.5f * tc) * 1f,
                    CORE_R, CORE_G, CORE_B, 0.55f + 0.40f * tc);
            // Same cap fraction as render's alpha, so corner heads start where the completed
            // reticle left them.
            float ball = Math.min(1f, (float) dist * MAX_ANGULAR / (releaseBase * 0.92f));
            // Corners fly out to 2.1 × base while fading from 0.9 to 0, spinning an extra 0.7 rad
            // over the run.
            drawCorners(solid, gradient, alt, releaseBase, releaseBase * CORNER_CLOSE * (1f + 1.1f * shellPhase * shellPhase) * ball,
                    (1f - shellPhase) * 0.9f, time * CORNER_SPIN + shellPhase * 0.7f, 0.00073499995f, true, time);
        }

        poseStack.popPose();
    }

    /** Unwinds an unfinished garland after focus is lost, with embers dropping off the
     *  shrinking arc. */
    private static void drawGutter(PoseStack poseStack, DrawBuffers buffers, Camera camera,
                            float time) {
        if (gutterStart == IDLE) return;
        if (gutterStart == ARMED) gutterStart = time;
        // Same latching and ending rules as drawRelease, over 12 ticks.
        float shellPhase = (time - (float) gutterStart) / 12.0f;
        if (shellPhase < 0f || shellPhase >= 1f || gutterCenter == null) {
            gutterStart = IDLE;
            return;
        }
        double dist = camera.position().distanceTo(gutterCenter);
        poseStack.pushPose();
        Matrix4f pose = lensPlane(poseStack, camera, gutterCenter, dist);
        float angle = time * SPIN;
        float radius = Math.min(gutterBase * 1.1f, (float) dist * MAX_ANGULAR);
        // The front recedes linearly from the frozen progress to 0; radius uses the uncompleted
        // size, 1.1 × base within the cap.
        float front = gutterProgress * (1f - shellPhase);

        for (int pass = 0; pass < 2; pass++) {
            boolean ray = pass == 1;
            VertexConsumer consumer = buffers.getBuffer(ray
                    ? RenderTypes.dragonRays() : GlowLayers.textBackgroundSeeThrough());
            VertexConsumer solid = ray ? null : consumer;
            VertexConsumer gradient = ray ? consumer : null;
            // The ribbon is dropped once the front is 0.02 or less; the embers keep falling.
            if (front > 0.02f) {
                drawGarland(solid, gradient, pose, gutterBase, radius, angle,
                        front, 1f - 0.55f * shellPhase, 0.00073499995f, true, time, false);
            }
            // embers fall from staggered points along the receding arc
            for (int i = 0; i < 6; i++) {
                // Each ember starts 0.09 later in scaled phase and lives 1 / 1.4 of the run. The
                // first ends at phase ≈ 0.71; the sixth starts at ≈ 0.32 and is cut off when the
                // run ends.
                float local = Mth.clamp(shellPhase * 1.4f - i * 0.09f, 0f, 1f);
                if (local <= 0f || local >= 1f) continue;
                float th = START - TAU * (gutterProgress * (1f - local)) + angle;
                float cx = Mth.cos(th) * radius;
                // Embers slide back along the arc toward the start and drop by up to 0.9 × base as
                // they age.
                float cy = Mth.sin(th) * radius * LENS_Y - local * gutterBase * 0.9f;
                float s = gutterBase * 0.09f * (1f - local);
                bloom(gradient, pose, cx, cy, s, EMB_R, EMB_G, EMB_B, 0.50f * (1f - local));
            }
        }
        poseStack.popPose();
    }

    // --- primitives -------------------------------------------------------------

    /** Filled circle on the solid layer. */
    private static void disc(VertexConsumer solid, Matrix4f alt, float ox, float oy, float r,
                      float cr, float cg, float cb, float a) {
        // Null solid means the gradient pass, so discs draw only in the solid pass.
        if (solid == null || r <= 0f) return;
        final int sides = 16;
        for (int s = 0; s < sides; s++) {
            float a1 = TAU * s / sides;
            float a2 = TAU * (s + 1) / sides;
            // The fourth vertex repeats the centre, so each of the 16 quads is a pie-slice
            // triangle.
            quadS(solid, alt, ox, oy,
                    ox + Mth.cos(a1) * r, oy + Mth.sin(a1) * r,
                    ox + Mth.cos(a2) * r, oy + Mth.sin(a2) * r,
                    ox, oy, cr, cg, cb, a);
        }
    }

    /** Radial gradient: bright centre, transparent rim — a point of light/fire. */
    private static void bloom(VertexConsumer gradient, Matrix4f alt, float ox, float oy, float r,
                       float cr, float cg, float cb, float peak) {
        if (gradient == null || r <= 0f || peak <= 0.003f) return;
        float alpha = Mth.clamp(peak, 0f, 1f);
        final int sides = 20;
        // Inner disc to 45% of the radius goes from full alpha to 55%; the outer annulus fades
        // from 55% to zero.
        float ir = r * 0.45f;
        for (int s = 0; s < sides; s++) {
            float a1 = TAU * s / sides;
            float a2 = TAU * (s + 1) / sides;
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            float c2 = Mth.cos(a2), s2 = Mth.sin(a2);
            gradQuad(gradient, alt, ox, oy, alpha,
                    ox + c1 * ir, oy + s1 * ir, alpha * 0.55f,
                    ox + c2 * ir, oy + s2 * ir, alpha * 0.55f,
                    ox, oy, alpha, cr, cg, cb);
            gradQuad(gradient, alt, ox + c1 * ir, oy + s1 * ir, alpha * 0.55f,
                    ox + c1 * r, oy + s1 * r, 0f,
                    ox + c2 * r, oy + s2 * r, 0f,
                    ox + c2 * ir, oy + s2 * ir, alpha * 0.55f, cr, cg, cb);
        }
    }

    /** Ring band: soft glow feathers inside and outside the radius, plus an optional solid strip. */
    private static void band(VertexConsumer solid, VertexConsumer gradient, Matrix4f alt, float r, float solidF,
                      float glowF, float cr, float cg, float cb, float solidPeak, float glowPeak,
                      int sides) {
        for (int s = 0; s < sides; s++) {
            float a1 = TAU * s / sides;
            float a2 = TAU * (s + 1) / sides;
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1) * LENS_Y;
            float c2 = Mth.cos(a2), s2 = Mth.sin(a2) * LENS_Y;

            // Glow feathers run outward to r + glowF and inward to r − glowF, each fading to zero
            // at its far edge.
            if (glowPeak > 0.003f) {
                gradQuad(gradient, alt, c1 * r, s1 * r, glowPeak,
                        c1 * (r + glowF), s1 * (r + glowF), 0f,
                        c2 * (r + glowF), s2 * (r + glowF), 0f,
                        c2 * r, s2 * r, glowPeak, cr, cg, cb);
                gradQuad(gradient, alt, c1 * r, s1 * r, glowPeak,
                        c1 * (r - glowF), s1 * (r - glowF), 0f,
                        c2 * (r - glowF), s2 * (r - glowF), 0f,
                        c2 * r, s2 * r, glowPeak, cr, cg, cb);
            }
            // The solid strip spans r ± solidF and is skipped in the gradient pass or when its
            // alpha is under FLOOR.
            if (solid == null || solidPeak < FLOOR) continue;
            quadS(solid, alt, c1 * (r - solidF), s1 * (r - solidF),
                    c1 * (r + solidF), s1 * (r + solidF),
                    c2 * (r + solidF), s2 * (r + solidF),
                    c2 * (r - solidF), s2 * (r - solidF),
                    cr, cg, cb, solidPeak);
        }
    }

    /** Flat-coloured quad, emitted with both windings. */
    private static void quadS(VertexConsumer solid, Matrix4f alt, float x1, float y1, float x2, float y2,
                       float x3, float y3, float x4, float y4, float cr, float cg, float cb,
                       float alpha) {
        // Alpha under about 0.18 is dropped; between that and FLOOR it is raised to FLOOR, so 0.19
        // draws at 0.20 and 0.17 not at all.
        if (solid == null || alpha < 0.17999999f) return;
        final float visibleAlpha = Mth.clamp(Math.max(alpha, FLOOR), 0f, 1f);
        // First four vertices give the quad in the given order; the next four repeat it reversed,
        // so the face shows whichever way the angles ran.
        solid.addVertex(alt, x1, y1, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x2, y2, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x3, y3, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x4, y4, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x4, y4, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x3, y3, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x2, y2, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
        solid.addVertex(alt, x1, y1, 0f).setColor(cr, cg, cb, visibleAlpha).setLight(FULL_LIGHT);
    }

    /** Rounded glow cap for a ribbon end: a half-disc fan from pRadG out to a radius that
     *  blends from pSlenC (sides) to pRadC (tip). The inner alpha dims toward the tip by
     *  the intensity factor. */
    private static void flankCap(VertexConsumer gradient, Matrix4f alt, float px, float py,
                          float nOx, float nOy, float tOx, float tOy,
                          float pRadG, float pRadC, float pSlenC,
                          float aC, float intensity,
                          float rs, float rg, float rb) {
        // Nothing to draw without a gradient consumer, with a near-zero alpha, or when the cap's
        // outer radius does not exceed its inner one.
        if (gradient == null || aC <= 0.004f || pRadC <= pRadG) return;
        final int sides = 10;
        for (int i = 0; i < sides; i++) {
            // Ten slices over −π/2..π/2, so the fan covers the half facing tOx/tOy.
            float t1 = (float) (Math.PI * ((double) i / sides - 0.5));
            float t2 = (float) (Math.PI * ((double) (i + 1) / sides - 0.5));
            float c1 = Mth.cos(t1), s1 = Mth.sin(t1);
            float c2 = Mth.cos(t2), s2 = Mth.sin(t2);
            // Direction = tangent × cos + normal × sin: the tip at angle 0 points along (tOx,
            // tOy), and ±π/2 point along ±(nOx, nOy).
            float u1 = tOx * c1 + nOx * s1, v1 = tOy * c1 + nOy * s1;
            float u2 = tOx * c2 + nOx * s2, v2 = tOy * c2 + nOy * s2;
            // Outer radius goes from pSlenC on the −normal side to pRadC on the +normal side,
            // reaching their midpoint at the tip.
            float sl1 = Mth.lerp((s1 + 1f) * 0.5f, pSlenC, pRadC);
            float sl2 = Mth.lerp((s2 + 1f) * 0.5f, pSlenC, pRadC);
            // Inner alpha is aC at the sides and aC × intensity at the tip; with intensity 1, as
            // the garland passes, it is uniform.
            gradQuad(gradient, alt, px + u1 * pRadG, py + v1 * pRadG,
                    aC * Mth.lerp(Math.abs(s1), intensity, 1f),
                    px + u1 * sl1, py + v1 * sl1, 0f,
                    px + u2 * sl2, py + v2 * sl2, 0f,
                    px + u2 * pRadG, py + v2 * pRadG,
                    aC * Mth.lerp(Math.abs(s2), intensity, 1f), rs, rg, rb);
        }
    }

    /** Quad with per-vertex alpha, emitted as triangles in both windings. */
    private static void gradQuad(VertexConsumer gradient, Matrix4f alt, float x1, float y1, float a1,
                          float x2, float y2, float a2, float x3, float y3, float a3,
                          float x4, float y4, float a4, float cr, float cg, float cb) {
        // Skipped when there is no gradient consumer or all four alphas together are at most
        // 0.004.
        if (gradient == null || a1 + a2 + a3 + a4 <= 0.004f) return;
        a1 = Mth.clamp(a1, 0f, 1f); a2 = Mth.clamp(a2, 0f, 1f); a3 = Mth.clamp(a3, 0f, 1f); a4 = Mth.clamp(a4, 0f, 1f);
        // Four triangles: (1,2,3) and (1,3,4), then the same two with reversed order.
        gradient.addVertex(alt, x1, y1, 0f).setColor(cr, cg, cb, a1);
        gradient.addVertex(alt, x2, y2, 0f).setColor(cr, cg, cb, a2);
        gradient.addVertex(alt, x3, y3, 0f).setColor(cr, cg, cb, a3);
        gradient.addVertex(alt, x1, y1, 0f).setColor(cr, cg, cb, a1);
        gradient.addVertex(alt, x3, y3, 0f).setColor(cr, cg, cb, a3);
        gradient.addVertex(alt, x4, y4, 0f).setColor(cr, cg, cb, a4);
        gradient.addVertex(alt, x1, y1, 0f).setColor(cr, cg, cb, a1);
        gradient.addVertex(alt, x3, y3, 0f).setColor(cr, cg, cb, a3);
        gradient.addVertex(alt, x2, y2, 0f).setColor(cr, cg, cb, a2);
        gradient.addVertex(alt, x1, y1, 0f).setColor(cr, cg, cb, a1);
        gradient.addVertex(alt, x4, y4, 0f).setColor(cr, cg, cb, a4);
        gradient.addVertex(alt, x3, y3, 0f).setColor(cr, cg, cb, a3);
    }
}
