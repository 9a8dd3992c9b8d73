/*
 * Draws the rift altar's client-side vision every frame and spawns its particles: a camera-facing
 * tear above the block, a shatter sequence while it opens, the open tear with its ribbons, shards
 * and lashes, a cylindrical arena wall, and a closing collapse with a ground shockwave. render
 * reads the altar's synced phase, phase-change tick and visual seed, keeps per-altar bookkeeping
 * in a weak map keyed by the block entity, and chooses which routines below run. Every shape is
 * rebuilt each frame, and placements come from java.util.Random instances reseeded from the seed
 * and an element index, so layouts stay fixed while motion comes from a wrapped game-time clock
 * plus the partial tick. The opening's outer shards and the settled rim shards share
 * buildShatterRings, childrenOf and the same per-shard seeds, so their positions match once the
 * opening is over. tearAt and shockwaveCore let callers draw the tear and the shockwave at any
 * pose origin.
 */
package com.melvinia.client.render;

import com.melvinia.block.entity.RiftAltarBlockEntity;
import com.melvinia.entity.ChainLightningBeamEntity;
import com.melvinia.particle.ModParticles;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Client-side geometry and particles for the rift altar: the floating tear above the
 * altar, its opening sequence, the active-phase effects, the arena wall and the
 * collapse.
 *
 * <p>All motion is derived from {@link Level#getGameTime()} plus the partial tick.</p>
 */
public final class RiftVisuals {

    /**
     * Texture bound to the cutout and translucent layers. Every vertex written through tVert,
     * transVert and coreVert samples its centre (UV 0.5, 0.5), so shape and colour come from
     * vertex data alone.
     */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");

    private static final float TAU = (float) (Math.PI * 2.0);

    // ---- geometry constants (local space, the altar block's corner at the origin) ----
    private static final float TEAR_Y = 6.5F;          // height of the tear above the altar
    /**
     * Half extents of the tear ellipse at full opening, before rim jitter and breathing;
     * renderTear multiplies them by the width and height growth factors. The shard, debris, crack
     * and distortion code scales unit-circle coordinates by literal 1.1 and 2.0, the same two
     * values, to land on this ellipse.
     */
    private static final float TEAR_HALF_H = 2.0F;     // full-open half height
    private static final float TEAR_HALF_W = 1.1F;     // full-open half width
    /**
     * Vertex count of the jagged rim polygon; lashes also pick their start point from this range.
     */
    private static final int RIM_POINTS = 22;
    /**
     * Horizontal radius in blocks of the arena cylinder around the block centre. renderWall also
     * measures the 4-block ripple band for nearby players from it, and draws its glow rings at
     * 21.92 and 22.08 so they straddle it.
     */
    private static final float WALL_RADIUS = 22.0F;
    private static final float WALL_HEIGHT = 7.5F;
    /**
     * Segment count of the wall cylinder and its glow rings; the angle steps in those loops divide
     * by a literal 96.
     */
    private static final int WALL_SEGS = 96;

    // ---- palette ----
    private static final int RIM_R = 226, RIM_G = 75, RIM_B = 255;
    /**
     * Dark counterparts, used as the tint = 0 end of the palette lerps; the bright constants above
     * are the tint = 1 end.
     */
    private static final int RIM_DARK_R = 110, RIM_DARK_G = 25, RIM_DARK_B = 180;
    /**
     * Target of the redShift blend for both the glow body and the rim strips.
     */
    private static final int RIM_BOSS_R = 255, RIM_BOSS_G = 70, RIM_BOSS_B = 100;
    private static final int GLOW_R = 140, GLOW_G = 40, GLOW_B = 220;
    private static final int GLOW_DARK_R = 70, GLOW_DARK_G = 15, GLOW_DARK_B = 130;
    private static final int STROKE_R = 250, STROKE_G = 205, STROKE_B = 255;
    private static final int STROKE_DARK_R = 150, STROKE_DARK_G = 70, STROKE_DARK_B = 225;
    /**
     * Colours of the opaque core fan in coreTri: the first at the centre vertex, the edge colour
     * at the rim vertices.
     */
    private static final int CORE_R = 8, CORE_G = 0, CORE_B = 14;
    private static final int CORE_EDGE_R = 30, CORE_EDGE_G = 10, CORE_EDGE_B = 50;
    /**
     * Colour of every transVert vertex, so of the whole translucent arena wall.
     */
    private static final int WALL_R = 36, WALL_G = 10, WALL_B = 58;
    /**
     * Colour of the top and foot bands drawn by wallGlowRing.
     */
    private static final int CROWN_R = 185, CROWN_G = 95, CROWN_B = 255;

    /**
     * Per-altar client state kept in a WeakHashMap so a removed block entity's state
     * is garbage-collected without lifecycle callbacks.
     */
    private static final class ClientState {
        /**
         * Phase seen on the previous render call; render compares it each frame to detect a phase
         * change.
         */
        byte lastPhase = RiftAltarBlockEntity.RIFT_PHASE_NONE;
        /**
         * The phase that was showing before the latest change, or NONE when that phase was NONE,
         * COMPLETED or FAILED. It lets the NONE branch still play a short collapse when a vision
         * ends without a collapse phase.
         */
        byte prevActivePhase = RiftAltarBlockEntity.RIFT_PHASE_NONE;
        /**
         * Local clock value at the frame on which this client noticed the latest phase change;
         * phaseAge is measured from it.
         */
        float phaseSeenTime = 0F;
        /**
         * Local clock value at which OPENING began. The very low starting value marks "never
         * seen", and render then replaces it with a time far in the past.
         */
        float openingT0 = -1.0e30F;
        /**
         * Game tick of the last spawnCorruption run, so several frames inside one tick spawn
         * particles only once.
         */
        long lastCorruptTick = Long.MIN_VALUE;
        /**
         * Entity ids of dark beams that have already produced a burst; spawnHeartbeatBursts clears
         * it whenever no beam is near.
         */
        final HashSet<Integer> seenBeats = new HashSet<>();
    }

    /**
     * Filled lazily by render through computeIfAbsent; no other method adds or removes entries.
     */
    private static final WeakHashMap<RiftAltarBlockEntity, ClientState> STATES = new WeakHashMap<>();

    /**
     * Static helpers only; the class is never instantiated.
     */
    private RiftVisuals() {
    }

    /**
     * Draws this altar's whole vision for the current client phase.
     */
    public static void render(final RiftAltarBlockEntity altar, final float partialTick,
                              final PoseStack pose, final DrawBuffers buffers) {
        // A block entity without a level gets no drawing and no state entry.
        final Level level = altar.getLevel();
        if (level == null) {
            return;
        }
        // Every branch below depends on this synced phase.
        final byte phase = altar.getClientRiftPhase();
        // One ClientState per block entity instance, created on first render and reused on later
        // frames.
        final ClientState state = STATES.computeIfAbsent(altar, k -> new ClientState());
        // Continuous local clock: game time wrapped to keep float precision, plus
        // the partial tick.
        final float time = (level.getGameTime() % 720720L) + partialTick;

        // Phase bookkeeping.
        if (phase != state.lastPhase) {
            // COMPLETED and FAILED already play their own collapse, so leaving them must not queue
            // a second one.
            final boolean prevWasCollapse = state.lastPhase == RiftAltarBlockEntity.RIFT_PHASE_COMPLETED || state.lastPhase == RiftAltarBlockEntity.RIFT_PHASE_FAILED;
            // Examples: WAVE_ACTIVE to NONE stores WAVE_ACTIVE, so the NONE branch plays a local
            // collapse; COMPLETED to NONE stores NONE, so nothing more is drawn; OPENING to
            // WAVE_ACTIVE stores OPENING.
            state.prevActivePhase = (state.lastPhase != RiftAltarBlockEntity.RIFT_PHASE_NONE && !prevWasCollapse)
                    ? state.lastPhase : RiftAltarBlockEntity.RIFT_PHASE_NONE;
            state.lastPhase = phase;
            // Stamped in local time, so phaseAge starts at zero on the frame the change is first
            // seen, even when the client joins long after the server's change tick.
            state.phaseSeenTime = time;
            if (phase == RiftAltarBlockEntity.RIFT_PHASE_OPENING) {
                // Only a change into OPENING restarts the opening clock; later phases keep
                // measuring openingAge from this stamp.
                state.openingT0 = time;
            }
        }
        // Joining mid-vision: treat the opening as long past.
        if (state.openingT0 < -1.0e29F && phase != RiftAltarBlockEntity.RIFT_PHASE_NONE) {
            // Example: a client whose first frame shows BOSS_ACTIVE still holds the sentinel, so
            // openingT0 becomes time - 5000. openingAge is then far past the 200-tick span the
            // shard and debris code measures, and the rim shards and settled debris appear in
            // their final places.
            state.openingT0 = time - 5000.0F;
        }
        final float openingElapsed = time - state.openingT0;
        // A negative elapsed value means the wrapped clock restarted after the opening began;
        // adding the wrap length restores the real age. Example: openingT0 720700 and time 30 give
        // -720670, corrected to 50.
        final float openingAge = openingElapsed >= 0.0F ? openingElapsed : openingElapsed + 720720.0F;
        // Clamped at zero because phaseSeenTime can lie ahead of time after a clock wrap. Drives
        // the NONE-branch collapse and the BOSS_SPAWNING red tint.
        final float phaseAge = Math.max(0.0F, time - state.phaseSeenTime);
        // Measured from the server-synced change tick, so progress is right for clients that
        // arrive mid-phase. Example: change at tick 1000, game time 1100 and partial tick 0.5 give
        // 100.5 ticks, and opening progress p = 100.5 / 200 = 0.5025.
        final float phaseAgeTicks = Math.max(0.0F,
                level.getGameTime() - altar.getClientPhaseChangeTime() + partialTick);

        // A synced seed of 0 falls back to the packed block position, so the layout still stays
        // fixed for that altar.
        final long seed = altar.getRiftVisualSeed() != 0
                ? altar.getRiftVisualSeed() : altar.getBlockPos().asLong();

        switch (phase) {
            case RiftAltarBlockEntity.RIFT_PHASE_NONE:
                // The local collapse lasts 15 ticks of phaseAge; after that prevActivePhase is
                // reset, so later NONE frames break out here at once. Example: phaseAge 6 gives
                // collapse progress 0.4.
                if (state.prevActivePhase == RiftAltarBlockEntity.RIFT_PHASE_NONE || phaseAge >= 15.0F) {
                    state.prevActivePhase = RiftAltarBlockEntity.RIFT_PHASE_NONE;
                    break;
                }
                // A vision that just ended without a collapse phase still collapses locally.
                renderCollapse(pose, buffers, time, seed, phaseAge / 15.0F,
                        state.prevActivePhase == RiftAltarBlockEntity.RIFT_PHASE_COMPLETED);
                break;
            case RiftAltarBlockEntity.RIFT_PHASE_OPENING: {
                // The opening always takes 200 ticks of synced time, with p running from 0 to 1.
                final float p = Mth.clamp(phaseAgeTicks / 200.0F, 0.0F, 1.0F);
                renderOpening(pose, buffers, time, seed, p, openingAge);
                // Corruption only spreads in the second half of the opening.
                if (p > 0.55F) {
                    // Example: p = 0.7 gives 0.8 * (0.15 / 0.3) = 0.4; strength reaches its cap of
                    // 0.8 at p = 0.85.
                    final float corruptStrength = 0.8F * Mth.clamp((p - 0.55F) / 0.3F, 0.0F, 1.0F);
                    spawnCorruption(level, altar, state, corruptStrength);
                }
                // The arena wall fades in during the last quarter of the opening.
                final float finale = Mth.clamp((p - 0.75F) / 0.25F, 0.0F, 1.0F);
                if (finale > 0.0F) {
                    renderWall(altar, level, pose, buffers, time, finale);
                }
                break;
            }
            case RiftAltarBlockEntity.RIFT_PHASE_COMPLETED:
            case RiftAltarBlockEntity.RIFT_PHASE_FAILED: {
                // The collapse runs over 15 synced ticks; the wall fades with 1 - dip and is
                // skipped once dip reaches 1.
                final float dip = Mth.clamp(phaseAgeTicks / 15.0F, 0.0F, 1.0F);
                renderCollapse(pose, buffers, time, seed, dip, phase == RiftAltarBlockEntity.RIFT_PHASE_COMPLETED);
                if (dip < 1.0F) {
                    renderWall(altar, level, pose, buffers, time, 1.0F - dip);
                }
                break;
            }
            default: {
                // ---- the open tear; the phase sets its temperament ----
                float hostileTint = 0.0F;
                int lashes = 2;
                // Phase 6 matches no case below, so it takes the default 0.35 intensity with no
                // lashes. suspended only slows flicker and breathing and dims the ribbon, shards and
                // corruption.
                boolean suspended = phase == RiftAltarBlockEntity.RIFT_PHASE_SUSPENDED;
                float intensity;
                switch (phase) {
                    case RiftAltarBlockEntity.RIFT_PHASE_WAVE_ACTIVE: intensity = 1.0F; break;
                    case RiftAltarBlockEntity.RIFT_PHASE_BETWEEN_WAVES: intensity = 0.7F; break;
                    case RiftAltarBlockEntity.RIFT_PHASE_BOSS_SPAWNING:
                        // Red tint ramps up over 40 ticks of local phaseAge; example: 20 ticks
                        // gives 0.5.
                        intensity = 1.1F; hostileTint = Mth.clamp(phaseAge / 40.0F, 0.0F, 1.0F); lashes = 3; break;
                    case RiftAltarBlockEntity.RIFT_PHASE_BOSS_ACTIVE:
                        intensity = 1.15F; hostileTint = 1.0F; lashes = 4; break;
                    default: intensity = 0.35F; lashes = 0; break;
                }
                // Entering phase 2 or 5 flashes the centre of the tear briefly.
                final float crown = (phase == RiftAltarBlockEntity.RIFT_PHASE_WAVE_ACTIVE || phase == RiftAltarBlockEntity.RIFT_PHASE_BOSS_ACTIVE) && phaseAgeTicks < 10.0F
                        ? 1.0F - phaseAgeTicks / 10.0F : 0.0F;
                // Full width and height, bright palette (tint 1); only intensity, redShift, lash
                // count and the flash differ between the open phases.
                renderTear(pose, buffers, time, seed, 1.0F, 1.0F, intensity, crown, hostileTint, lashes, suspended, 1.0F);

                // Called every frame; seenBeats makes each beam burst once.
                spawnHeartbeatBursts(level, altar, state);
                // spawnCorruption throttles itself to once per game tick, so calling it every
                // frame is harmless.
                spawnCorruption(level, altar, state, suspended ? 0.35F : 1.0F);

                // Essence ribbon rising from the altar into the tear.
                pose.pushPose();
                // Block centre at ground level; the ribbon spans heights 1.25 to 4.5 from here.
                pose.translate(0.5F, 0.0F, 0.5F);
                drawEssenceRibbon(buffers.getBuffer(RenderTypes.lightning()), pose.last().pose(), time, suspended ? 0.4F : 1.0F);
                pose.popPose();

                // Alpha scale for the settled shards and debris left by the opening.
                renderRimShards(pose, buffers, time, seed, suspended ? 0.4F : 0.9F, openingAge);

                // The arena wall (softer while suspended).
                renderWall(altar, level, pose, buffers, time, suspended ? 0.5F : 1.0F);
                break;
            }
        }
    }

    // =====================================================================
    // Tear
    // =====================================================================

    private static void renderTear(final PoseStack pose, final DrawBuffers buffers,
                                   final float time, final long seed,
                                   final float widthGrow, final float heightGrow,
                                   final float intensity, final float flare,
                                   final float redShift, final int lashCount, final boolean suspended,
                                   final float tint) {
        // Without late-glow buffers, the additive layers go to the lightning render type in the
        // same buffers as the core.
        renderTear(pose, buffers, time, seed, widthGrow, heightGrow, intensity, flare, redShift,
                lashCount, suspended, tint, null);
    }

    /**
     * @param widthGrow  horizontal opening 0..1
     * @param heightGrow vertical opening 0..1
     * @param intensity  alpha scale of fill, rim and lashes
     * @param flare      centre flash and outer ring strength
     * @param redShift   blend of the glow and rim colours toward red
     * @param lashCount  number of lashes whipping out from the rim
     * @param suspended  slower breathing and flicker
     * @param tint       blend from the dark palette to the bright palette
     * @param lateGlow   when non-null, the additive layers are drawn through these buffers
     */
    private static void renderTear(final PoseStack pose, final DrawBuffers buffers,
                                   final float time, final long seed,
                                   final float widthGrow, final float heightGrow,
                                   final float intensity, final float flare,
                                   final float redShift, final int lashCount, final boolean suspended,
                                   final float tint, final DrawBuffers lateGlow) {
        pose.pushPose();
        // Everything below is in a local plane centred on the tear, with x across and y up.
        pose.translate(0.5F, TEAR_Y, 0.5F);
        // Face the tear toward the camera (yaw only).
        final float camYaw = Minecraft.getInstance().gameRenderer.mainCamera().yRot();
        // Yaw-only billboard: local x turns with the camera so the tear's broad face always faces
        // the viewer, while y stays vertical.
        pose.rotate(Axis.YP.rotationDegrees(-camYaw));
        final PoseStack.Pose last = pose.last();
        final Matrix4f m = last.pose();

        // Whole ticks; used for the rim flicker step and for timing lash cycles.
        final int flicker = (int) time;
        // The rim jitter reseeds every 2 ticks, or every 4 while suspended.
        final int flickerStep = (suspended ? flicker >> 2 : flicker >> 1);
        // The size breathes by ±2% with a period of about 105 ticks, or 209 while suspended.
        final float breath = 1.0F + 0.02F * (float) Math.sin(time * (suspended ? 0.03F : 0.06F));
        // Half extents after growth and breathing; the rim, arcs and flash ring are all scaled
        // from these.
        final float baseW = TEAR_HALF_W * widthGrow * breath;
        final float baseH = TEAR_HALF_H * heightGrow * breath;

        // Jagged rim polygon: seeded radii plus a small per-step flicker.
        final float[] rx = new float[RIM_POINTS];
        final float[] ry = new float[RIM_POINTS];
        // Each point's radius factor is 1 + jag + flicker: jag ranges from -0.10 to 0.14, every
        // third point adds up to 0.10 more, and the flicker adds ±0.06, so the factor stays
        // between 0.84 and 1.30.
        for (int i = 0; i < RIM_POINTS; i++) {
            final float a = TAU * i / RIM_POINTS;
            // Reseeding from the seed and point index gives each point the same jag on every
            // frame; only the second Random, which includes flickerStep, changes over time.
            final Random sr = new Random(seed ^ (i * 341873128712L));
            float jag = -0.10F + sr.nextFloat() * 0.24F;
            if ((i % 3) == 0) {
                jag += sr.nextFloat() * 0.10F;
            }
            final Random fr = new Random((seed * 31L) + (i * 7L) + flickerStep);
            final float scale = 1.0F + jag + (fr.nextFloat() - 0.5F) * 0.12F;
            rx[i] = (float) Math.cos(a) * baseW * scale;
            ry[i] = (float) Math.sin(a) * baseH * scale;
        }

        // Full block and sky light, so the geometry ignores world lighting.
        final int fullBright = LightCoordsUtil.pack(15, 15);

        // Almost black core.
        if (widthGrow > 0.05F) {
            // One wedge per rim edge from the centre, forming a dark filled polygon behind the
            // additive layers.
            final VertexConsumer core = buffers.getBuffer(
                    GlowLayers.entityCutoutNoCull(WHITE));
            for (int i = 0; i < RIM_POINTS; i++) {
                final int j = (i + 1) % RIM_POINTS;
                coreTri(core, last, m, fullBright, rx[i], ry[i], rx[j], ry[j]);
            }
        }
        // Late-glow buffers route the additive layers to GlowLayers.LIGHT; otherwise they share
        // the lightning type with the rest of this pass.
        final VertexConsumer veil = lateGlow != null
                ? lateGlow.getBuffer(GlowLayers.LIGHT)
                : buffers.getBuffer(RenderTypes.lightning());
        // Blended first by tint, then toward the boss colour by redShift. Example: tint 1 and
        // redShift 0.5 give R = lerp(140, 255, 0.5) = 197.
        final int bodyR = lerp(lerp(GLOW_DARK_R, GLOW_R, tint), RIM_BOSS_R, redShift);
        final int bodyG = lerp(lerp(GLOW_DARK_G, GLOW_G, tint), RIM_BOSS_G, redShift);
        final int bodyB = lerp(lerp(GLOW_DARK_B, GLOW_B, tint), RIM_BOSS_B, redShift);
        // Example: intensity 1.15 in BOSS_ACTIVE gives alpha 63 at the rim.
        final int fillAlpha = (int) (55 * intensity);
        for (int i = 0; i < RIM_POINTS; i++) {
            final int j = (i + 1) % RIM_POINTS;
            // Glow band from the rim fading toward the inside.
            final float ix1 = rx[i] * 0.62F;
            final float iy1 = ry[i] * 0.62F;
            final float ix2 = rx[j] * 0.62F;
            final float iy2 = ry[j] * 0.62F;
            RenderVerts.quadAdd(veil, m, rx[i], ry[i], 0.05F, bodyR, bodyG, bodyB, fillAlpha,
                    rx[j], ry[j], 0.05F, bodyR, bodyG, bodyB, fillAlpha,
                    ix2, iy2, 0.05F, bodyR, bodyG, bodyB, 0,
                    ix1, iy1, 0.05F, bodyR, bodyG, bodyB, 0);
        }
        // Bright additive flash from the centre.
        if (flare > 0.0F) {
            // Each quad repeats the centre vertex, so it draws as a triangle from a bright centre
            // fading to clear at the rim.
            final int coreA = (int) (130 * flare);
            for (int i = 0; i < RIM_POINTS; i++) {
                final int j = (i + 1) % RIM_POINTS;
                RenderVerts.quadAdd(veil, m, 0.0F, 0.0F, 0.07F, 240, 210, 255, coreA,
                        0.0F, 0.0F, 0.07F, 240, 210, 255, coreA,
                        rx[i], ry[i], 0.07F, 240, 210, 255, 0,
                        rx[j], ry[j], 0.07F, 240, 210, 255, 0);
            }
        }

        // ---- rim: wide glow strip + thin pulsing stroke ----
        final int rswR = lerp(lerp(RIM_DARK_R, RIM_R, tint), RIM_BOSS_R, redShift);
        final int rswG = lerp(lerp(RIM_DARK_G, RIM_G, tint), RIM_BOSS_G, redShift);
        final int rswB = lerp(lerp(RIM_DARK_B, RIM_B, tint), RIM_BOSS_B, redShift);
        // The thin stroke blends by tint only, so it stays light even at full red shift.
        final int stR = lerp(STROKE_DARK_R, STROKE_R, tint);
        final int stG = lerp(STROKE_DARK_G, STROKE_G, tint);
        final int stB = lerp(STROKE_DARK_B, STROKE_B, tint);
        // Example: intensity 1 and flare 0 give 235 * 0.85 up to 235, about 199 to 235; flare 1
        // multiplies by 2.5, so every use below clamps it at 255. The sine phase jumps whenever
        // flickerStep changes.
        final int seamPulse = (int) (235 * intensity
                * (0.85F + 0.15F * (float) Math.sin(time * 0.9F + flickerStep % 7))
                * (1.0F + 1.5F * flare));

        // Wide dim strip at depth 0.06, then the thin bright stroke at 0.09, both in front of the
        // fill at 0.05.
        rimStrip(veil, m, rx, ry, 0.13F, rswR, rswG, rswB, Math.min(255, (int) (90 * intensity)), 0.06F);
        rimStrip(veil, m, rx, ry, 0.055F, stR, stG, stB, Math.min(255, seamPulse), 0.09F);

        // Thin edge band along the rim, seen edge-on from the side.
        for (int i = 0; i < RIM_POINTS; i++) {
            final int j = (i + 1) % RIM_POINTS;
            // Each quad stands perpendicular to the tear plane, spanning depth -0.02 to 0.12 along
            // one rim edge.
            RenderVerts.quadAdd(veil, m, rx[i], ry[i], -0.02F, stR, stG, stB, Math.min(255, seamPulse),
                    rx[i], ry[i], 0.12F, stR, stG, stB, Math.min(255, seamPulse),
                    rx[j], ry[j], 0.12F, stR, stG, stB, Math.min(255, seamPulse),
                    rx[j], ry[j], -0.02F, stR, stG, stB, Math.min(255, seamPulse));
        }
        if (flare > 0.0F) {
            // An outer ring that contracts onto the rim as the flash fades.
            final float inner = 1.05F + 1.6F * (1.0F - flare);
            final int la = (int) (200 * flare * intensity);
            // A smooth 24-point ellipse with no jag, unlike the rim.
            final int seg2 = 24;
            final float[] rx2 = new float[seg2];
            final float[] ry2 = new float[seg2];
            for (int i = 0; i < seg2; i++) {
                final float a = TAU * i / seg2;
                rx2[i] = (float) Math.cos(a) * baseW * inner;
                ry2[i] = (float) Math.sin(a) * baseH * inner;
            }
            rimStrip(veil, m, rx2, ry2, 0.05F, rswR, rswG, rswB, la, 0.06F);
        }

        // ---- slowly turning arcs around the tear ----
        if (widthGrow > 0.5F) {
            horizonArcs(veil, m, time, baseW, baseH, intensity, rswR, rswG, rswB);
        }

        // ---- lashes: ribbons that start at the rim and whip outward ----
        for (int lash = 0; lash < lashCount; lash++) {
            // each lash is visible every other 14-tick cycle, staggered by 7 ticks
            final int cycle = (flicker + lash * 7) / 14;
            // Example: lash 1 at tick 30 gives cycle (30 + 7) / 14 = 2, which is even, so it
            // shows.
            if ((cycle & 1) == 0) {
                // Seeded with the cycle number, so each visible cycle picks a new rim point and
                // launch path and keeps them for its 14 ticks.
                final Random lr = new Random((seed * 77L) + (lash * 13L) + cycle);
                final int rp = lr.nextInt(RIM_POINTS);
                lashRibbon(veil, m, lr, rx[rp], ry[rp], flickerStep + lash,
                        rswR, rswG, rswB, stR, stG, stB, intensity);
            }
        }

        pose.popPose();
    }

    /** Two layers of arcs turning in opposite directions. */
    private static void horizonArcs(final VertexConsumer consumer, final Matrix4f m,
                                    final float time, final float rx, final float ry,
                                    final float alphaMul,
                                    final int r, final int g, final int b) {
        // Outer layer turns at 0.03 rad per tick in three 0.96-rad arcs at 1.45 times the tear
        // size; the fainter layer turns the other way at 0.02 in two 1.4-rad arcs at 1.62.
        arcSet(consumer, m, time * 0.03F, 3, 0.96F, 1.45F, rx, ry,
                (int) (70 * alphaMul), r, g, b);
        arcSet(consumer, m, -time * 0.02F, 2, 1.4F, 1.62F, rx, ry,
                (int) (50 * alphaMul), r, g, b);
    }

    /** {@code count} evenly spaced arcs of {@code sweep} radians on a scaled ellipse. */
    private static void arcSet(final VertexConsumer consumer, final Matrix4f m,
                               final float rot, final int count, final float sweep,
                               final float radiusScale, final float rx, final float ry, final int alpha,
                               final int r, final int g, final int b) {
        // Each arc is drawn as 7 chords. Example: count 3 starts arcs TAU / 3, about 2.09 rad,
        // apart.
        final int segs = 7;
        for (int c = 0; c < count; c++) {
            final float start = rot + TAU * c / count;
            for (int s = 0; s < segs; s++) {
                final float a = start + sweep * s / segs;
                final float a2 = start + sweep * (s + 1) / segs;
                final float x1 = (float) Math.cos(a) * rx * radiusScale;
                final float y1 = (float) Math.sin(a) * ry * radiusScale;
                final float x2 = (float) Math.cos(a2) * rx * radiusScale;
                final float y2 = (float) Math.sin(a2) * ry * radiusScale;
                ribbonPair(consumer, m, x1, y1, x2, y2, 0.04F, r, g, b, alpha, 0.08F);
            }
        }
    }

    /** A thin jagged lash that starts on the rim and whips outward. */
    private static void lashRibbon(final VertexConsumer consumer, final Matrix4f m,
                                   final Random lr, final float sx, final float sy,
                                   final int dissolve,
                                   final int dr, final int dg, final int db,
                                   final int lr2, final int lg, final int lb, final float alphaMul) {
        // The lash launches outward and downward from its rim point.
        final float launchX = Math.signum(sx) * (0.5F + lr.nextFloat());
        // Always downward; the magnitude is at least 0.4, so the length below is never zero.
        final float launchY = -0.4F - lr.nextFloat() * 0.8F;
        final float reach = 2.2F + lr.nextFloat() * 1.4F;
        final float lnl = (float) Math.sqrt(launchX * launchX + launchY * launchY);
        final float ldx = launchX / lnl;
        final float ldy = launchY / lnl;

        // Derived from the cycle's Random plus the flicker step: the lash keeps its course for the
        // cycle but its kinks change every step.
        final Random jitter = new Random(lr.nextLong() + dissolve);
        float px = sx;
        float py = sy;
        final int segs = 5;
        for (int i = 1; i <= segs; i++) {
            final float t = (float) i / segs;
            // Sideways wobble is zero at the tip and largest mid-length; example: t = 0.4 gives
            // sin(0.4π) * 0.55, about 0.52.
            final float wave = (float) Math.sin(t * Math.PI) * 0.55F;
            final float nx = sx + ldx * reach * t + (jitter.nextFloat() - 0.5F) * wave;
            final float ny = sy + ldy * reach * t + (jitter.nextFloat() - 0.5F) * wave;
            // Alpha fades to 30% at the tip.
            final float f = 1.0F - t * 0.7F;
            // Wide dim glow under a thin bright stroke.
            ribbonPair(consumer, m, px, py, nx, ny, 0.10F, dr, dg, db, (int) (80 * alphaMul * f), 0.10F);
            ribbonPair(consumer, m, px, py, nx, ny, 0.045F, lr2, lg, lb, (int) (210 * alphaMul * f), 0.12F);
            px = nx;
            py = ny;
        }
    }

    // =====================================================================
    // Opening
    // =====================================================================

    /**
     * Height fills first (the slit grows from a line), then the width opens.
     */
    private static float openGrowH(final float p) {
        // Example: p = 0.25 gives easeOut(0.5) = 0.75 of full height.
        return p < 0.5F ? easeOut(p / 0.5F) : 1.0F;
    }

    /**
     * Width holds at a 0.05 sliver for the first half, eases to full between p = 0.5 and 0.85,
     * then stays at 1. Example: p = 0.675 gives 0.05 + 0.95 * 0.5 = 0.525.
     */
    private static float openGrowW(final float p) {
        if (p < 0.5F) {
            return 0.05F;
        }
        if (p < 0.85F) {
            return 0.05F + 0.95F * easeInOut((p - 0.5F) / 0.35F);
        }
        return 1.0F;
    }

    private static void renderOpening(final PoseStack pose, final DrawBuffers buffers,
                                      final float time, final long seed, final float p, final float openingAge) {
        final float height = openGrowH(p);
        final float width = openGrowW(p);
        // flickering at first, then steady
        final float wobble = p < 0.5F ? 0.7F + 0.3F * (float) Math.sin(time * 1.7F)
                : (p < 0.85F ? 1.1F : 1.2F);
        // Dark palette until p = 0.55, fully bright at p = 0.95.
        final float tint = Mth.clamp((p - 0.55F) / 0.4F, 0.0F, 1.0F);
        // Example: p = 0.5 gives 1 + (int) 1.75 = 2 lashes; p = 1 gives 4.
        final int lashes = p > 0.45F ? 1 + (int) (p * 3.5F) : 0;
        renderTear(pose, buffers, time, seed, width, height, wobble, 0.0F, 0.0F, lashes, false, tint);

        renderOpeningExtras(pose, buffers, time, seed, p, tint, openingAge);

        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);
        final Matrix4f m = pose.last().pose();
        final VertexConsumer lg = buffers.getBuffer(RenderTypes.lightning());
        // Essence comets rise from the altar into the tear before the steady ribbon joins in.
        drawEssenceComets(lg, m, time, seed, 0.4F + 0.6F * p);
        // The ribbon reaches full alpha within the first third of the opening; example: p = 0.2
        // gives 0.6.
        drawEssenceRibbon(lg, m, time, Mth.clamp(p * 3.0F, 0.0F, 1.0F));
        pose.popPose();

        if (p >= 0.85F) {
            // One unit of p is 200 ticks, so this converts progress back to ticks since p = 0.85.
            // At p = 1 the age is 30, past the end of every ring (22 ticks) and of the cylinder
            // (16 ticks).
            shockwave(pose, buffers, (p - 0.85F) * 200.0F, 226, 120, 255);
        }
    }

    /** Veins, shattering shards, debris and distortion rings around the opening tear. */
    private static void renderOpeningExtras(final PoseStack pose, final DrawBuffers buffers,
                                            final float time, final long seed, final float p,
                                            final float tint, final float openingAge) {
        // Before 3% progress there are no veins, shards or rings to draw.
        if (p < 0.03F) {
            return;
        }
        pose.pushPose();
        pose.translate(0.5F, TEAR_Y, 0.5F);
        final float camYaw = Minecraft.getInstance().gameRenderer.mainCamera().yRot();
        // Same billboard as renderTear, so shards and veins lie in the tear's plane.
        pose.rotate(Axis.YP.rotationDegrees(-camYaw));
        final PoseStack.Pose last = pose.last();
        final Matrix4f m = last.pose();
        final int light = LightCoordsUtil.pack(15, 15);
        // Rim palette blended by tint only, without the boss red.
        final int r = lerp(RIM_DARK_R, RIM_R, tint);
        final int g = lerp(RIM_DARK_G, RIM_G, tint);
        final int b = lerp(RIM_DARK_B, RIM_B, tint);
        // dark translucent pass
        final VertexConsumer dark = buffers.getBuffer(GlowLayers.entityTranslucent(WHITE));
        // Each helper gets a dark and a bright consumer plus a layer index; layer 0 writes only to
        // the first and layer 1 only to the second, so the unused one can be null.
        drawDarkVeins(dark, null, last, m, light, seed, p, 0, r, g, b);
        drawShards(dark, null, last, m, light, seed, p, time, openingAge, 0, r, g, b);
        drawMicroDebris(dark, null, last, m, light, seed, time, openingAge, p, false, 1.0F, 0);
        // bright additive pass
        final VertexConsumer bright = buffers.getBuffer(RenderTypes.lightning());
        drawDarkVeins(null, bright, last, m, light, seed, p, 1, r, g, b);
        drawOvershootArms(bright, m, seed, p);
        drawShards(null, bright, last, m, light, seed, p, time, openingAge, 1, r, g, b);
        drawMicroDebris(null, bright, last, m, light, seed, time, openingAge, p, false, 1.0F, 1);
        distortionRings(bright, m, time, p, r, g, b);
        pose.popPose();
    }

    // {impact progress, maximum reach per unit length} for the three crack impacts
    private static final float[][] CRACK_IMPACTS = {{0.14F, 0.34F}, {0.5F, 0.72F}, {0.62F, 1.0F}};
    private static final float MINI_SCALE = 0.22F;
    private static final float MEDIUM_SCALE = 0.55F;
    private static final int SHATTER_WEDGES = 10;
    /**
     * Colour argument for the ENTITY_EFFECT haze spawned in spawnCorruption.
     */
    private static final int CORRUPT_MOTE_ARGB = -349369786;

    /** Six dark veins growing out from the tear, fading out near the end of the opening. */
    private static void drawDarkVeins(final VertexConsumer dark, final VertexConsumer bright,
                                      final PoseStack.Pose pxf, final Matrix4f m, final int FB,
                                      final long seed, final float p, final int layer,
                                      final int BR, final int BG, final int BB) {
        // The veins start fading shortly before the last one finishes growing.
        float reach = 0.0F;
        // Replays each arm's Random: the first draw (the angle) is discarded so the second matches
        // the arm's grow start. reach is the latest progress at which any arm finishes its 0.22
        // growth window.
        for (int arm = 0; arm < 6; arm++) {
            final Random cm = new Random(seed * 991L + arm * 7919L);
            cm.nextFloat();
            reach = Math.max(reach, 0.2F + 0.45F * cm.nextFloat() + 0.22F);
        }
        // Example: the latest arm starting at 0.605 finishes at 0.825, so veins fade from 0.725
        // and are gone by 0.905.
        final float fadeStart = reach - 0.1F;
        final float dieOut = p > fadeStart
                ? Math.max(0.0F, 1.0F - (p - fadeStart) / 0.18F) : 1.0F;
        if (dieOut <= 0.0F) {
            return;
        }
        final int segs = 4;
        for (int arm = 0; arm < 6; arm++) {
            final Random ar = new Random(seed * 991L + arm * 7919L);
            // Six arms 60 degrees apart, each jittered by up to ±0.35 rad.
            final float angle = arm * 1.0471976F + (ar.nextFloat() - 0.5F) * 0.7F;
            // Each arm grows over 0.22 of progress from its own start between 0.2 and 0.65.
            final float grow = Mth.clamp((p - (0.2F + 0.45F * ar.nextFloat())) / 0.22F, 0.0F, 1.0F);
            final float length = 2.2F + ar.nextFloat() * 1.4F;
            final float dx = (float) Math.cos(angle);
            final float dy = (float) Math.sin(angle);
            // Veins start 0.10 out from the centre.
            final float ox = dx * 0.10F;
            final float oy = dy * 0.10F;
            float px = ox;
            float py = oy;
            for (int s = 1; s <= segs; s++) {
                final float t = s / (float) segs;
                // Bends scale with t, so a vein starts straight and its tip wanders by up to
                // ±0.275.
                final float bend = (ar.nextFloat() - 0.5F) * 0.55F * t;
                final float bend2 = (ar.nextFloat() - 0.5F) * 0.55F * t;
                if (grow <= 0.0F) {
                    continue;
                }
                final float reachS = length * grow;
                final float nx = ox + dx * reachS * t + bend;
                final float ny = oy + dy * reachS * t + bend2;
                // Alpha drops to 55% at the tip and is scaled by the global fade.
                final float alpha = (1.0F - t * 0.45F) * dieOut;
                if (layer == 0) {
                    // Dark layer: near-black ribbon; the bright layer below draws a thinner
                    // rim-coloured line along the same path.
                    transRibbon(dark, pxf, m, FB, px, py, nx, ny, 0.05F, 10, 2, 18,
                            (int) (175.0F * alpha), -0.02F);
                } else {
                    ribbonPair(bright, m, px, py, nx, ny, 0.028F, BR, BG, BB, (int) (200.0F * alpha), -0.01F);
                }
                px = nx;
                py = ny;
            }
        }
    }

    /** Lightning flashing out from the outer shatter ring at each crack impact. */
    private static void drawOvershootArms(final VertexConsumer ltOut,
                                          final Matrix4f m, final long seed, final float p) {
        final int segs = 10;
        final float[] rx1 = new float[segs];
        final float[] ry1 = new float[segs];
        final float[] rx2 = new float[segs];
        final float[] ry2 = new float[segs];
        buildShatterRings(seed, rx1, ry1, rx2, ry2);
        float reach = 0.0F;
        float flash = 0.0F;
        float maxReach = 0.0F;
        float thick = 1.0F;
        // The later entry wins when windows overlap. Example: p = 0.63 matches both the second and
        // third impacts, and the third is kept with age 0.01.
        for (int c = 0; c < CRACK_IMPACTS.length; c++) {
            final float[] im = CRACK_IMPACTS[c];
            if (p >= im[0] && p < im[0] + 0.15F) {
                final float age = p - im[0];
                // The crack front moves 0.11 units per tick after the impact, the same speed
                // drawShards uses. Example: age 0.05 (10 ticks) gives reach 1.1.
                reach = age * 200.0F * 0.11F;
                // Full strength for 0.06 of progress, then fading to 0 at 0.15. Example: age 0.105
                // gives 0.5.
                flash = Mth.clamp(1.0F - Math.max(0.0F, age - 0.06F) / 0.09F, 0.0F, 1.0F);
                maxReach = im[1];
                thick = c == 0 ? 0.28F : c == 1 ? 0.4F : 0.55F;
            }
        }
        if (flash <= 0.02F) {
            return;
        }
        // Arm origins sit on the outer ring scaled by the current width and height growth, so they
        // follow the slit as it widens.
        final float lateral = openGrowW(p);
        final float axial = openGrowH(p);
        for (int w = 0; w < segs; w++) {
            final Random lr1 = new Random(seed * 1663L + w * 7919L);
            // Seeded per wedge, so the same 35% of wedges have no arm on every frame.
            if (lr1.nextFloat() < 0.35F) {
                continue;
            }
            final float ox = rx2[w] * lateral;
            final float oy = ry2[w] * axial;
            final float baseLen = (float) Math.sqrt(ox * ox + oy * oy);
            final float ca = (float) Math.atan2(ry2[w], rx2[w]) + (lr1.nextFloat() - 0.5F) * 0.40F;
            final float want = 1.0F + lr1.nextFloat() * 1.3F;
            // Arm length is capped both by how far the front has passed the origin and by want *
            // maxReach. Example: reach 1.1, base 0.6, want 1.5, maxReach 0.72 give min(0.5, 1.08)
            // = 0.5.
            final float cdrop = Math.min(reach - baseLen, want * maxReach);
            final float cx = (float) Math.cos(ca);
            final float cy = (float) Math.sin(ca);
            // Drawn positions scale x by 1.1 and y by 2.0 onto the tear ellipse; ox and oy stay
            // unscaled for the length maths.
            float pxV = ox * 1.1F;
            float pyV = oy * 2.0F;
            for (int j3 = 1; j3 <= 3; j3++) {
                final float t3 = (float) j3 / 3;
                final float jxJ = (lr1.nextFloat() - 0.5F) * 0.45F * t3;
                final float jyJ = (lr1.nextFloat() - 0.5F) * 0.45F * t3;
                // only segments the crack front has already reached
                if (cdrop <= 0.02F || t3 * want * maxReach > cdrop + 0.001F) {
                    continue;
                }
                final float qxV = ox + cx * cdrop * t3 + jxJ;
                final float qyV = oy + cy * cdrop * t3 + jyJ;
                final float fxV = qxV * 1.1F;
                final float fyV = qyV * 2.0F;
                // Alpha falls to 70% at each arm's end and follows the impact flash.
                final float farc = (1.0F - t3 * 0.3F) * flash;
                ribbonPair(ltOut, m, pxV, pyV, fxV, fyV, 0.075F * thick, 200, 110, 255, (int) (150.0F * farc), -0.01F);
                ribbonPair(ltOut, m, pxV, pyV, fxV, fyV, 0.030F * thick, 255, 240, 255, (int) (240.0F * farc), 0.0F);
                pxV = fxV;
                pyV = fyV;
            }
        }
    }

    /** Bounding discs {x, y, radius} of the settled outer-ring shards. */
    private static float[][] borderPlateDiscs(final long seed) {
        // Replays renderRimShards' placement (same child index, 1.75 scale and spread) and returns
        // one bounding disc per shard in drawn coordinates. Rotation is left out because spinning
        // about the centroid does not change the disc's radius.
        final int segs = 10;
        final float[] rx1 = new float[segs];
        final float[] ry1 = new float[segs];
        final float[] rx2 = new float[segs];
        final float[] ry2 = new float[segs];
        buildShatterRings(seed, rx1, ry1, rx2, ry2);
        final List<float[]> discs = new ArrayList<>();
        for (int w = 0; w < segs; w++) {
            final int w2 = segs + w;
            final int next = (w + 1) % segs;
            for (float[] tri : childrenOf(seed, w2, true, rx1[w], ry1[w], rx2[w], ry2[w], rx2[next], ry2[next])) {
                final float srcCx = (tri[0] + tri[2] + tri[4]) / 3.0F;
                final float srcCy = (tri[1] + tri[3] + tri[5]) / 3.0F;
                final float srcR = (float) Math.sqrt(srcCx * srcCx + srcCy * srcCy);
                // Equal to renderRimShards' 0.0035 * (1 - execAt) * 200 with execAt inlined.
                // Example: srcR 0.9 gives execAt 0.6605 and spread about 0.238.
                final float spread = 0.0035F * (1.0F - (0.62F + srcR * 0.045F)) * 200.0F;
                // A centroid at the origin drifts straight up, by the (0, 1) fallback.
                final float nxx = srcR > 0.001F ? srcCx / srcR : 0.0F;
                final float nyy = srcR > 0.001F ? srcCy / srcR : 1.0F;
                final float ox = srcCx * 1.75F * 1.1F + nxx * spread;
                final float oy = srcCy * 1.75F * 2.0F + nyy * spread;
                float radius = 0.0F;
                for (int k = 0; k < 3; k++) {
                    final float lx = (tri[k * 2] - srcCx) * 1.1F;
                    final float ly = (tri[k * 2 + 1] - srcCy) * 2.0F;
                    radius = Math.max(radius, (float) Math.sqrt(lx * lx + ly * ly));
                }
                // A 0.03 margin on top of the farthest vertex distance.
                discs.add(new float[]{ox, oy, radius + 0.03F});
            }
        }
        return discs.toArray(new float[0][]);
    }

    /**
     * Small spinning triangles around the tear. When {@code settled}, they are pushed
     * out of the settled shards and of each other, easing out once the opening is old.
     */
    private static void drawMicroDebris(final VertexConsumer dark, final VertexConsumer bright,
                                        final PoseStack.Pose pxf, final Matrix4f m, final int light,
                                        final long seed, final float time, final float age, final float p,
                                        final boolean settled, final float alphaMul, final int layer) {
        // The settled mode adds four pieces at quarter turns offset by 15 degrees, outside the
        // base ring of 12.
        final int count = settled ? 16 : 12;
        final float[][] plates = settled ? borderPlateDiscs(seed) : null;
        // Final x, y and clearance of each piece already placed, so later pieces are pushed away
        // from them.
        final float[][] placed = settled ? new float[count][3] : null;
        // 0 until openingAge 200, then eased to 1 at 260; example: age 230 gives 0.5. It fades in
        // the four extra pieces and blends every piece from its raw spot to its relaxed spot.
        final float spreadIn = settled ? easeInOut(Mth.clamp((age - 200.0F) / 60.0F, 0.0F, 1.0F)) : 0.0F;
        for (int i = 0; i < count; i++) {
            // All draws happen in a fixed order and the settled-only size draw comes last, so
            // angle, spin and shape are identical in both modes.
            final Random rnd = new Random(seed * 3571L + i * 277L);
            final float angle = (i < 12 ? TAU * i / 12.0F : TAU * (i - 12) / 4.0F + 0.2617994F)
                    + (rnd.nextFloat() - 0.5F) * 0.5F;
            final float dist = 1.45F + 0.35F * rnd.nextFloat();
            float size = 0.055F + 0.035F * rnd.nextFloat();
            final float spin = (0.03F + 0.05F * rnd.nextFloat()) * (rnd.nextBoolean() ? 1.0F : -1.0F);
            final float spin0 = rnd.nextFloat() * TAU;
            final float a1 = rnd.nextFloat() * TAU;
            final float a2 = a1 + 1.8F + rnd.nextFloat();
            final float a3 = a2 + 1.8F + rnd.nextFloat();
            final float k1 = 0.7F + 0.5F * rnd.nextFloat();
            final float k2 = 0.7F + 0.5F * rnd.nextFloat();
            final float k3 = 0.7F + 0.5F * rnd.nextFloat();
            if (settled) {
                size *= 1.0F + rnd.nextFloat();
            }
            // Appearance progress uses the same formula as a shard's execAt, with dist standing in
            // for radius; example: dist 1.6 gives 0.692.
            final float start = 0.62F + dist * 0.045F;
            // Spin starts at the tick the piece appeared, start * 200 ticks into the opening.
            final float rot = Math.max(0.0F, age - start * 200.0F) * spin * 0.55F + spin0;
            final float vis;
            final float push;
            if (settled) {
                // A slow 0.85 to 1.0 pulse; the four extra pieces are also scaled by spreadIn.
                vis = alphaMul * (0.85F + 0.15F * (float) Math.sin(time * 0.05F + i)) * (i < 12 ? 1.0F : spreadIn);
                push = 1.0F;
            } else {
                if (p < start) {
                    continue;
                }
                final float pop = Mth.clamp((p - start) / 0.04F, 0.0F, 1.0F);
                // While popping in, alpha alternates between full and a quarter each time (int)
                // (time * 0.7) changes, about every 1.4 ticks.
                vis = pop * (pop < 1.0F ? ((((int) (time * 0.7F) + i * 7) & 1) == 0 ? 1.0F : 0.25F) : 1.0F);
                // Pieces start 25% further out and ease in over 0.2 progress; example: 0.1 past
                // start gives easeOut(0.5) = 0.75 and push 1.0625.
                push = 1.25F - 0.25F * easeOut(Mth.clamp((p - start) / 0.2F, 0.0F, 1.0F));
            }
            float x = (float) Math.cos(angle) * dist * push * 1.1F;
            float y = (float) Math.sin(angle) * dist * push * 2.0F;
            if (settled) {
                final float x0 = x;
                final float y0 = y;
                // Keeps room for the piece's own size plus a 0.04 gap.
                final float clearance = size * 1.2F + 0.04F;
                // Relax out of any overlapping disc.
                for (int iter = 0; iter < 10; iter++) {
                    boolean moved = false;
                    for (float[] disc : plates) {
                        float ddx = x - disc[0];
                        float ddy = y - disc[1];
                        final float minD = disc[2] + clearance;
                        final float d2 = ddx * ddx + ddy * ddy;
                        if (d2 < minD * minD) {
                            float d = (float) Math.sqrt(d2);
                            if (d < 0.0001F) {
                                ddx = (float) Math.cos(angle);
                                ddy = (float) Math.sin(angle);
                                d = 1.0F;
                            }
                            x = disc[0] + ddx / d * minD;
                            y = disc[1] + ddy / d * minD;
                            moved = true;
                        }
                    }
                    for (int j = 0; j < i; j++) {
                        float ddx = x - placed[j][0];
                        float ddy = y - placed[j][1];
                        final float minD = placed[j][2] + clearance;
                        final float d2 = ddx * ddx + ddy * ddy;
                        if (d2 < minD * minD) {
                            float d = (float) Math.sqrt(d2);
                            if (d < 0.0001F) {
                                ddx = (float) Math.cos(angle);
                                ddy = (float) Math.sin(angle);
                                d = 1.0F;
                            }
                            x = placed[j][0] + ddx / d * minD;
                            y = placed[j][1] + ddy / d * minD;
                            moved = true;
                        }
                    }
                    if (!moved) {
                        break;
                    }
                }
                // Then march outward along the spawn direction until clear of every disc.
                final float dirX = (float) Math.cos(angle);
                final float dirY = (float) Math.sin(angle);
                for (int iter = 0; iter < 20; iter++) {
                    float maxStep = -1.0F;
                    for (float[] disc : plates) {
                        final float minD = disc[2] + clearance;
                        final float ddx = x - disc[0];
                        final float ddy = y - disc[1];
                        if (ddx * ddx + ddy * ddy < minD * minD) {
                            final float bq = 2.0F * (ddx * dirX + ddy * dirY);
                            maxStep = Math.max(maxStep,
                                    (-bq + (float) Math.sqrt(bq * bq - 4.0F * (ddx * ddx + ddy * ddy - minD * minD)))
                                    / 2.0F);
                        }
                    }
                    for (int j = 0; j < i; j++) {
                        final float minD = placed[j][2] + clearance;
                        final float ddx = x - placed[j][0];
                        final float ddy = y - placed[j][1];
                        if (ddx * ddx + ddy * ddy < minD * minD) {
                            final float bq = 2.0F * (ddx * dirX + ddy * dirY);
                            maxStep = Math.max(maxStep,
                                    (-bq + (float) Math.sqrt(bq * bq - 4.0F * (ddx * ddx + ddy * ddy - minD * minD)))
                                    / 2.0F);
                        }
                    }
                    if (maxStep < 0.0F) {
                        break;
                    }
                    x += dirX * (maxStep + 0.02F);
                    y += dirY * (maxStep + 0.02F);
                }
                // Stored before the blend, so later pieces avoid fully relaxed positions even
                // while spreadIn is below 1.
                placed[i][0] = x;
                placed[i][1] = y;
                placed[i][2] = clearance;
                // Example: spreadIn 0.5 puts the piece halfway between its raw and relaxed
                // positions.
                x = x0 + (x - x0) * spreadIn;
                y = y0 + (y - y0) * spreadIn;
            }
            // Checked after placement, so a hidden piece still claims its slot in placed.
            if (vis <= 0.02F) {
                continue;
            }
            // Three corners at angles at least 1.8 rad apart, at 0.7 to 1.2 times size from the
            // centre, turned by rot.
            final float v1x = x + (float) Math.cos(rot + a1) * size * k1;
            final float v1y = y + (float) Math.sin(rot + a1) * size * k1;
            final float v2x = x + (float) Math.cos(rot + a2) * size * k2;
            final float v2y = y + (float) Math.sin(rot + a2) * size * k2;
            final float v3x = x + (float) Math.cos(rot + a3) * size * k3;
            final float v3y = y + (float) Math.sin(rot + a3) * size * k3;
            // Depth staggered in five steps by index.
            final float z = 0.05F + i % 5 * 0.013F;
            if (layer == 0) {
                final int alpha = (int) ((settled ? 120 : 150) * vis);
                // Four vertices with the first repeated, so the triangle closes as a four-vertex
                // primitive.
                tVert(dark, pxf, m, light, v1x, v1y, z, 18, 6, 30, alpha);
                tVert(dark, pxf, m, light, v2x, v2y, z, 18, 6, 30, alpha);
                tVert(dark, pxf, m, light, v3x, v3y, z, 18, 6, 30, alpha);
                tVert(dark, pxf, m, light, v1x, v1y, z, 18, 6, 30, alpha);
            } else {
                final int alpha = (int) ((settled ? 150 : 170) * vis);
                // Bright layer: an outline of the triangle's three edges.
                ribbonPair(bright, m, v1x, v1y, v2x, v2y, 0.015F, RIM_R, RIM_G, RIM_B, alpha, z + 0.01F);
                ribbonPair(bright, m, v2x, v2y, v3x, v3y, 0.015F, RIM_R, RIM_G, RIM_B, alpha, z + 0.01F);
                ribbonPair(bright, m, v3x, v3y, v1x, v1y, 0.015F, RIM_R, RIM_G, RIM_B, alpha, z + 0.01F);
            }
        }
    }

    /** Seeded split of one shatter triangle into one, two or three children. */
    private static float[][] childrenOf(final long seed, final int index, final boolean outer,
                                        final float ax, final float ay, final float bx, final float by,
                                        final float cx, final float cy) {
        // Seeded by triangle index, so the same split happens on every frame. Outer wedges split
        // when the roll is below 0.45, others below 0.28; a split makes 2 or 3 children with equal
        // odds. Example: roll 0.3 splits an outer wedge but not an inner triangle.
        final Random rnd = new Random(seed * 353L + index * 4099L);
        final float roll = rnd.nextFloat();
        return subdivide(ax, ay, bx, by, cx, cy, (outer ? roll < 0.45F : roll < 0.28F) ? 2 + rnd.nextInt(2) : 1,
                rnd);
    }

    private static float[][] subdivide(final float ax, final float ay, final float bx, final float by,
                                       final float cx, final float cy, final int parts, final Random rnd) {
        // The unsplit triangle comes back as the only child.
        if (parts <= 1) {
            return new float[][]{{ax, ay, bx, by, cx, cy}};
        }
        if (parts == 2) {
            // Cut one edge at a random point and join it to the opposite corner.
            final int edge = rnd.nextInt(3);
            // The cut lands between 35% and 65% along the chosen edge.
            final float cut = 0.35F + rnd.nextFloat() * 0.3F;
            final float px;
            final float py;
            final float qx;
            final float qy;
            final float ox;
            final float oy;
            if (edge == 0) {
                px = ax;
                py = ay;
                qx = bx;
                qy = by;
                ox = cx;
                oy = cy;
            } else if (edge == 1) {
                px = bx;
                py = by;
                qx = cx;
                qy = cy;
                ox = ax;
                oy = ay;
            } else {
                px = cx;
                py = cy;
                qx = ax;
                qy = ay;
                ox = bx;
                oy = by;
            }
            final float mx = px + (qx - px) * cut;
            final float my = py + (qy - py) * cut;
            // Both children share the opposite corner and the cut point, so together they cover
            // the parent exactly.
            return new float[][]{{px, py, mx, my, ox, oy}, {mx, my, qx, qy, ox, oy}};
        }
        // Three parts: fan from a jittered centroid.
        final float mx = (ax + bx + cx) / 3.0F + (rnd.nextFloat() - 0.5F) * 0.1F;
        final float my = (ay + by + cy) / 3.0F + (rnd.nextFloat() - 0.5F) * 0.1F;
        return new float[][]{{ax, ay, bx, by, mx, my}, {bx, by, cx, cy, mx, my}, {cx, cy, ax, ay, mx, my}};
    }

    /** Seeded inner and outer shatter rings of {@link #SHATTER_WEDGES} points each. */
    private static void buildShatterRings(final long seed, final float[] innerX, final float[] innerY,
                                          final float[] outerX, final float[] outerY) {
        // Output arrays must hold at least 10 entries. Inner points lie near radius 0.52 (±11%),
        // outer near 1.06 (±6%), around 36-degree steps jittered by up to ±0.125 and ±0.09 rad, in
        // unit coordinates that callers scale onto the ellipse.
        final int segs = 10;
        for (int i = 0; i < segs; i++) {
            final Random rnd = new Random(seed * 131L + i * 8887L);
            final float a = TAU * i / segs + (rnd.nextFloat() - 0.5F) * 0.25F;
            final float r = 0.52F * (1.0F + (rnd.nextFloat() - 0.5F) * 0.22F);
            innerX[i] = (float) Math.cos(a) * r;
            innerY[i] = (float) Math.sin(a) * r;
            final float a2 = TAU * i / segs + (rnd.nextFloat() - 0.5F) * 0.18F;
            final float r2 = 1.06F * (1.0F + (rnd.nextFloat() - 0.5F) * 0.12F);
            outerX[i] = (float) Math.cos(a2) * r2;
            outerY[i] = (float) Math.sin(a2) * r2;
        }
    }

    /**
     * The shards of the shattering tear surface: centre fan, outer ring and the
     * triangles between them, each band popping in at its own progress.
     */
    private static void drawShards(final VertexConsumer dark, final VertexConsumer bright,
                                   final PoseStack.Pose pxf, final Matrix4f m, final int light,
                                   final long seed, final float p, final float time, final float openingAge,
                                   final int layer, final int r, final int g, final int b) {
        final int segs = 10;
        final float[] inX = new float[segs];
        final float[] inY = new float[segs];
        final float[] outX = new float[segs];
        final float[] outY = new float[segs];
        buildShatterRings(seed, inX, inY, outX, outY);
        // Indices 0-9 are the centre fan, 10-19 the outer wedges (inner k, outer k, outer k+1) and
        // 20-29 the fill triangles (inner k, outer k+1, inner k+1); together they tile everything
        // out to the outer ring.
        final int total = segs * 3;
        for (int t = 0; t < total; t++) {
            final float ax;
            final float ay;
            final float bx;
            final float by;
            final float cx;
            final float cy;
            if (t < segs) {
                final int k = t;
                final int n = (t + 1) % segs;
                ax = 0.0F;
                ay = 0.0F;
                bx = inX[k];
                by = inY[k];
                cx = inX[n];
                cy = inY[n];
            } else if (t < 2 * segs) {
                final int k = t - segs;
                final int n = (k + 1) % segs;
                ax = inX[k];
                ay = inY[k];
                bx = outX[k];
                by = outY[k];
                cx = outX[n];
                cy = outY[n];
            } else {
                final int k = t - 2 * segs;
                final int n = (k + 1) % segs;
                ax = inX[k];
                ay = inY[k];
                bx = outX[n];
                by = outY[n];
                cx = inX[n];
                cy = inY[n];
            }
            final float meanX = (ax + bx + cx) / 3.0F;
            final boolean outer = t >= segs && t < 2 * segs;
            // Outer wedges are band 2; others are band 0 when their centroid lies within 0.3 of
            // the vertical axis, else band 1. Each band's start matches one CRACK_IMPACTS entry.
            final int band = outer ? 2 : Math.abs(meanX) < 0.3F ? 0 : 1;
            final float bandStart = band == 2 ? 0.62F : band == 0 ? 0.14F : 0.5F;
            final float[][] children = childrenOf(seed, t, outer, ax, ay, bx, by, cx, cy);
            // Crack front radius, growing 0.11 per tick after the band starts; example: p = 0.2 in
            // band 0 gives 0.06 * 22 = 1.32.
            final float front = (p - bandStart) * 200.0F * 0.11F;
            for (int ci = 0; ci < children.length; ci++) {
                final float[] tri = children[ci];
                final float srcCx = (tri[0] + tri[2] + tri[4]) / 3.0F;
                final float srcCy = (tri[1] + tri[3] + tri[5]) / 3.0F;
                final float srcR = (float) Math.sqrt(srcCx * srcCx + srcCy * srcCy);
                // Edge flashes come before the execAt check, so a shard's edges light up before
                // the shard itself appears.
                if (layer == 1 && front > 0.0F) {
                    final float thick = band == 0 ? 0.28F : band == 1 ? 0.4F : 0.55F;
                    fractureFlash(bright, m, front, tri[0], tri[1], tri[2], tri[3], t * 3 + ci, thick);
                    fractureFlash(bright, m, front, tri[2], tri[3], tri[4], tri[5], t * 3 + ci, thick);
                    fractureFlash(bright, m, front, tri[4], tri[5], tri[0], tri[1], t * 3 + ci, thick);
                }
                // Shards further from the centre appear later; example: srcR 0.8 adds 0.036.
                final float execAt = bandStart + srcR * 0.045F;
                if (p < execAt) {
                    continue;
                }
                // Pops in over 0.04 progress, 8 ticks.
                final float pop = Mth.clamp((p - execAt) / 0.04F, 0.0F, 1.0F);
                if (pop <= 0.0F) {
                    continue;
                }
                final float vis;
                if (outer) {
                    vis = pop;
                } else {
                    // inner shards fade away again; outer ones stay
                    vis = Math.min(pop,
                            Math.min(1.0F - Mth.clamp((p - (execAt + 0.06F))
                            / (0.14F + 0.2F * Mth.clamp((srcR - 0.55F) / 0.45F, 0.0F, 1.0F)), 0.0F, 1.0F),
                            Mth.clamp((1.0F - p) / 0.04F, 0.0F, 1.0F)));
                }
                if (vis <= 0.0F) {
                    continue;
                }
                // Same full/quarter flicker as the debris while the pop is under way.
                final float flick = vis * (pop < 1.0F
                        ? ((((int) (time * 0.7F) + t * 3 + ci * 5) & 1) == 0 ? 1.0F : 0.25F) : 1.0F);
                // Same seed formula as renderRimShards, so an outer shard keeps its spin rate
                // after the opening.
                final Random sr = new Random(seed * 577L + (t * 7L + ci) * 6151L);
                final float rotRate = (0.02F + 0.04F * sr.nextFloat()) * (sr.nextBoolean() ? 1.0F : -1.0F);
                final float since = Math.max(0.0F, openingAge - execAt * 200.0F);
                final float rot = since * rotRate * 0.55F;
                // Capped at the drift reached at p = 1, so a settled shard stays where
                // renderRimShards puts it. Example: execAt 0.66 caps at 68 ticks, a drift of about
                // 0.238.
                final float drift = 0.0035F * Math.min(since, (1.0F - execAt) * 200.0F);
                final float nxx = srcR > 0.001F ? srcCx / srcR : 0.0F;
                final float nyy = srcR > 0.001F ? srcCy / srcR : 1.0F;
                // Outer shards fly out from 1 to 1.75 times their rest position over 0.2 progress.
                final float scaleOut = outer ? 1.0F + 0.75F * easeOut(Mth.clamp((p - execAt) / 0.2F, 0.0F, 1.0F)) : 1.0F;
                final float shrink;
                if (band == 2) {
                    shrink = 1.0F;
                } else {
                    final Random sz = new Random(seed * 911L + (t * 7L + ci) * 127L);
                    final float chance = band == 0 ? 0.3F : 0.5F;
                    // Inner shards are drawn at 55% or 22% size by a seeded roll, 55% with 30%
                    // odds in band 0 and 50% in band 1.
                    shrink = sz.nextFloat() < chance ? 0.55F : 0.22F;
                }
                final float ox = srcCx * scaleOut * 1.1F + nxx * drift;
                final float oy = srcCy * scaleOut * 2.0F + nyy * drift;
                final float crc = (float) Math.cos(rot);
                final float src = (float) Math.sin(rot);
                final float[] vx = new float[3];
                final float[] vy = new float[3];
                for (int ip = 0; ip < 3; ip++) {
                    // Corner offsets from the centroid are scaled onto the ellipse and shrunk,
                    // then rotated about the centroid.
                    final float lx = (tri[ip * 2] - srcCx) * 1.1F * shrink;
                    final float ly = (tri[ip * 2 + 1] - srcCy) * 2.0F * shrink;
                    vx[ip] = ox + lx * crc - ly * src;
                    vy[ip] = oy + lx * src + ly * crc;
                }
                // Depth staggered in five steps by child index.
                final float zD = 0.06F + (t * 3 + ci) % 5 * 0.015F;
                if (layer == 0) {
                    final int alpha = (int) (150.0F * flick);
                    tVert(dark, pxf, m, light, vx[0], vy[0], zD, 18, 6, 30, alpha);
                    tVert(dark, pxf, m, light, vx[1], vy[1], zD, 18, 6, 30, alpha);
                    tVert(dark, pxf, m, light, vx[2], vy[2], zD, 18, 6, 30, alpha);
                    tVert(dark, pxf, m, light, vx[0], vy[0], zD, 18, 6, 30, alpha);
                } else {
                    final int alpha = (int) (170.0F * flick);
                    ribbonPair(bright, m, vx[0], vy[0], vx[1], vy[1], 0.02F, r, g, b, alpha, zD + 0.01F);
                    ribbonPair(bright, m, vx[1], vy[1], vx[2], vy[2], 0.02F, r, g, b, alpha, zD + 0.01F);
                    ribbonPair(bright, m, vx[2], vy[2], vx[0], vy[0], 0.02F, r, g, b, alpha, zD + 0.01F);
                }
            }
        }
    }

    /** The settled outer-ring shards floating around the open tear. */
    private static void renderRimShards(final PoseStack pose, final DrawBuffers buffers,
                                        final float time, final long seed, final float alpha,
                                        final float openingAge) {
        // Rebuilds the outer band as drawShards leaves it at p = 1: scale 1.75, drift at its cap,
        // full size and the same spin, so the shards keep their places after the opening.
        final int segs = 10;
        final float[] rx1 = new float[segs];
        final float[] ry1 = new float[segs];
        final float[] rx2 = new float[segs];
        final float[] ry2 = new float[segs];
        buildShatterRings(seed, rx1, ry1, rx2, ry2);
        pose.pushPose();
        pose.translate(0.5F, TEAR_Y, 0.5F);
        final float camYaw = Minecraft.getInstance().gameRenderer.mainCamera().yRot();
        pose.rotate(Axis.YP.rotationDegrees(-camYaw));
        final PoseStack.Pose last = pose.last();
        final Matrix4f m = last.pose();
        final int FB = LightCoordsUtil.pack(15, 15);
        // two passes over the same shards: translucent dark body, then additive edges.
        for (int pass = 0; pass < 2; pass++) {
            final VertexConsumer c = pass == 0 ? buffers.getBuffer(GlowLayers.entityTranslucent(WHITE))
                    : buffers.getBuffer(RenderTypes.lightning());
            for (int w = 0; w < segs; w++) {
                final int w2 = w + segs;
                final int next = (w + 1) % segs;
                final float[][] children = childrenOf(seed, w2, true, rx1[w], ry1[w], rx2[w], ry2[w], rx2[next], ry2[next]);
                for (int ci = 0; ci < children.length; ci++) {
                    final float[] tri = children[ci];
                    final float srcCx = (tri[0] + tri[2] + tri[4]) / 3.0F;
                    final float srcCy = (tri[1] + tri[3] + tri[5]) / 3.0F;
                    final float srcR = (float) Math.sqrt(srcCx * srcCx + srcCy * srcCy);
                    final float execAt = 0.62F + srcR * 0.045F;
                    final float spread = 0.0035F * (1.0F - execAt) * 200.0F;
                    final Random sr = new Random((seed * 577L) + (w2 * 7L + ci) * 6151L);
                    final float rotRate = (0.02F + 0.04F * sr.nextFloat()) * (sr.nextBoolean() ? 1.0F : -1.0F);
                    final float rot = Math.max(0.0F, openingAge - execAt * 200.0F) * rotRate * 0.55F;
                    final float nxx = srcR > 0.001F ? srcCx / srcR : 0.0F;
                    final float nyy = srcR > 0.001F ? srcCy / srcR : 1.0F;
                    final float ox = srcCx * 1.75F * 1.1F + nxx * spread;
                    final float oy = srcCy * 1.75F * 2.0F + nyy * spread;
                    final float crc = (float) Math.cos(rot);
                    final float src = (float) Math.sin(rot);
                    final float[] vx = new float[3];
                    final float[] vy = new float[3];
                    for (int ip = 0; ip < 3; ip++) {
                        final float lx = (tri[ip * 2] - srcCx) * 1.1F;
                        final float ly = (tri[ip * 2 + 1] - srcCy) * 2.0F;
                        vx[ip] = ox + lx * crc - ly * src;
                        vy[ip] = oy + lx * src + ly * crc;
                    }
                    final float zD = 0.06F + ((w2 * 3 + ci) % 5) * 0.015F;
                    // A slow 0.85 to 1.0 pulse with a different phase for each shard.
                    final float chokeD = 0.85F + 0.15F * (float) Math.sin(time * 0.05F + w2 + ci * 2.0F);
                    if (pass == 0) {
                        // Example: alpha 0.9 gives at most 108 for the dark body.
                        final int t = (int) (120 * alpha * chokeD);
                        tVert(c, last, m, FB, vx[0], vy[0], zD, 18, 6, 30, t);
                        tVert(c, last, m, FB, vx[1], vy[1], zD, 18, 6, 30, t);
                        tVert(c, last, m, FB, vx[2], vy[2], zD, 18, 6, 30, t);
                        tVert(c, last, m, FB, vx[0], vy[0], zD, 18, 6, 30, t);
                    } else {
                        final int en = (int) (150 * alpha * chokeD);
                        ribbonPair(c, m, vx[0], vy[0], vx[1], vy[1], 0.02F, RIM_R, RIM_G, RIM_B, en, zD + 0.01F);
                        ribbonPair(c, m, vx[1], vy[1], vx[2], vy[2], 0.02F, RIM_R, RIM_G, RIM_B, en, zD + 0.01F);
                        ribbonPair(c, m, vx[2], vy[2], vx[0], vy[0], 0.02F, RIM_R, RIM_G, RIM_B, en, zD + 0.01F);
                    }
                }
            }
            // Settled mode with p fixed at 1.
            drawMicroDebris(pass == 0 ? c : null, pass == 1 ? c : null, last, m, FB,
                    seed, time, openingAge, 1.0F, true, alpha, pass);
        }
        pose.popPose();
    }

    /** Flash along a shard edge once the crack front has passed its midpoint. */
    private static void fractureFlash(final VertexConsumer consumer, final Matrix4f m, final float front,
                                      final float x1, final float y1, final float x2, final float y2,
                                      final int index, final float thick) {
        final float mx = (x1 + x2) * 0.5F;
        final float my = (y1 + y2) * 0.5F;
        // The edge's midpoint distance from the centre, in unit ring coordinates, the same space
        // the crack front uses.
        final float d = (float) Math.sqrt(mx * mx + my * my);
        if (front < d) {
            return;
        }
        // Fades over the 1.6 units after the front passes, about 14.5 ticks at 0.11 per tick.
        final float fade = 1.0F - (front - d) / 1.6F;
        if (fade <= 0.0F) {
            return;
        }
        // Above the shard's own depth layer.
        final float z = 0.08F + index % 5 * 0.015F + 0.02F;
        final float ax = x1 * 1.1F;
        final float ay = y1 * 2.0F;
        final float bx = x2 * 1.1F;
        final float by = y2 * 2.0F;
        ribbonPair(consumer, m, ax, ay, bx, by, 0.075F * thick, 226, 110, 255, (int) (150.0F * fade), z);
        ribbonPair(consumer, m, ax, ay, bx, by, 0.028F * thick, 255, 238, 255, (int) (245.0F * fade), z + 0.01F);
    }

    /** A 3D segment drawn as two crossed quads so it reads from any direction. */
    private static void ribbon3D(final VertexConsumer consumer, final Matrix4f m,
                                 final float x1, final float y1, final float z1,
                                 final float x2, final float y2, final float z2, final float width,
                                 final int r, final int g, final int b, final int a0, final int a1) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        final float dz = z2 - z1;
        final float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.0001F) {
            return;
        }
        final float ux = dx / len;
        final float uy = dy / len;
        final float uz = dz / len;
        // first side vector: horizontal, perpendicular to the segment
        float sx = -uz;
        float sz = ux;
        float sl = (float) Math.sqrt(sx * sx + sz * sz);
        if (sl < 0.001F) {
            sx = 1.0F;
            sz = 0.0F;
            sl = 1.0F;
        }
        final float ax = sx / sl * width;
        final float az = sz / sl * width;
        // The first side vector back at unit length.
        final float anx = ax / width;
        final float anz = az / width;
        // second side vector: segment x first side
        float cx = uy * anz;
        float cy = uz * anx - ux * anz;
        float cz = -uy * anx;
        float cl = (float) Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (cl < 0.001F) {
            cx = 0.0F;
            cy = 1.0F;
            cz = 0.0F;
            cl = 1.0F;
        }
        final float px = cx / cl * width;
        final float py = cy / cl * width;
        final float pz = cz / cl * width;
        // Alpha a0 at the start and a1 at the end of each quad.
        RenderVerts.quadAdd(consumer, m, x1 - ax, y1, z1 - az, r, g, b, a0, x1 + ax, y1, z1 + az, r, g, b,
                a0, x2 + ax, y2, z2 + az, r, g, b, a1, x2 - ax, y2, z2 - az, r, g, b, a1);
        RenderVerts.quadAdd(consumer, m, x1 - px, y1 - py, z1 - pz, r, g, b, a0, x1 + px, y1 + py, z1 + pz,
                r, g, b, a0, x2 + px, y2 + py, z2 + pz, r, g, b, a1, x2 - px, y2 - py, z2 - pz, r, g, b, a1);
    }

    /**
     * Six comets spiralling up from the altar into the tear, each looping on its own
     * 45-80 tick period.
     */
    private static void drawEssenceComets(final VertexConsumer lg, final Matrix4f m,
                                          final float time, final long seed, final float alphaMul) {
        if (alphaMul <= 0.02F) {
            return;
        }
        final float y1 = 1.25F;
        final float y2 = 4.5F;
        for (int ci = 0; ci < 6; ci++) {
            final Random cc = new Random((seed * 4241L) + (ci * 911L));
            // Each comet loops every 45 to 80 ticks; birth offsets its phase, so the six comets
            // stay out of step.
            final float per = 45.0F + cc.nextFloat() * 35.0F;
            final float birth = cc.nextFloat() * per;
            final float tBase = ci * 1.0471976F + cc.nextFloat() * 1.0471976F;
            final float ampT = 0.7F + cc.nextFloat() * 0.9F;
            final float swirl = (1.8F + cc.nextFloat() * 1.2F) * (cc.nextBoolean() ? 1.0F : -1.0F);
            final float u = ((time + birth) % per) / per;
            // the last 15% of each period is a pause
            if (u > 0.85F) {
                continue;
            }
            // The head climbs 0 to 1 over the first 85% of the cycle; the tail trails 0.22 behind,
            // clipped at 0, so each comet grows out of the altar.
            final float hEnd = u / 0.85F;
            final float hStart = Math.max(0.0F, hEnd - 0.22F); // comet length
            final int segs = 6;
            float lastX2 = 0.0F;
            float lastY2 = 0.0F;
            float lastZ2 = 0.0F;
            boolean have = false;
            for (int si = 0; si <= segs; si++) {
                final float h = hStart + (hEnd - hStart) * si / segs;
                // Smoothstep between heights 1.25 and 4.5; example: h = 0.5 gives 2.875.
                final float rise = y1 + (y2 - y1) * (h * h * (3.0F - 2.0F * h));
                // Radius bulges mid-climb by up to ampT around a 0.12 minimum.
                final float wid = 0.12F + (float) Math.sin(h * Math.PI) * ampT;
                final float tt = tBase + swirl * h;
                final float nx2 = (float) Math.cos(tt) * wid;
                final float nz2 = (float) Math.sin(tt) * wid;
                if (have) {
                    final float f = (float) si / segs;
                    // The first drawn segment starts at alpha 0; alpha, width and colour grow
                    // toward the head.
                    final int ca = (int) (190 * alphaMul * Math.max(0.0F, f - 1.0F / segs));
                    ribbon3D(lg, m, lastX2, lastY2, lastZ2, nx2, rise, nz2,
                            0.026F + 0.028F * f,
                            lerp(150, 255, f), lerp(60, 235, f), lerp(230, 255, f),
                            ca, Math.min(255, (int) (210 * alphaMul * f)));
                }
                lastX2 = nx2;
                lastY2 = rise;
                lastZ2 = nz2;
                have = true;
            }
        }
    }

    /** A burst of void motes for every newly seen dark beam at the tear. */
    private static void spawnHeartbeatBursts(final Level level, final RiftAltarBlockEntity altar,
                                             final ClientState state) {
        final BlockPos pos = altar.getBlockPos();
        // Centre of the tear, 6.5 above the block like TEAR_Y; beams are searched in a 2-block
        // cube around it.
        final double cx = pos.getX() + 0.5;
        final double cy = pos.getY() + 6.5F;
        final double cz = pos.getZ() + 0.5;
        final List<ChainLightningBeamEntity> beams = level.getEntitiesOfClass(ChainLightningBeamEntity.class,
                new AABB(cx - 1.0, cy - 1.0, cz - 1.0, cx + 1.0, cy + 1.0, cz + 1.0), ChainLightningBeamEntity::isDark);
        if (beams.isEmpty()) {
            // With no beam nearby the id set is emptied, so it does not grow without end, and any
            // beam seen after such a frame bursts again.
            if (!state.seenBeats.isEmpty()) {
                state.seenBeats.clear();
            }
            return;
        }
        final RandomSource rnd = level.getRandom();
        for (ChainLightningBeamEntity beam : beams) {
            // add returns false for an id already seen, so each beam bursts once.
            if (!state.seenBeats.add(beam.getId())) {
                continue;
            }
            final float energy = Mth.clamp(beam.getSummonEnergy(), 0.0F, 1.0F);
            // 10 to 28 motes; example: energy 0.5 gives 19.
            final int count = 10 + (int) (18.0F * energy);
            for (int i = 0; i < count; i++) {
                final float a = rnd.nextFloat() * TAU;
                final double px = cx + Math.cos(a) * (0.3 + rnd.nextFloat() * 0.5);
                // Vertical spread from 1.35 below to 1.65 above the tear centre.
                final double py = cy + (rnd.nextFloat() - 0.45F) * 3.0;
                final double pz = cz + Math.sin(a) * (0.3 + rnd.nextFloat() * 0.5);
                final double speed = 0.14 + 0.14 * energy + rnd.nextFloat() * 0.08;
                level.addParticle(ModParticles.VOID_MOTE, px, py, pz, Math.cos(a) * speed,
                        (rnd.nextFloat() - 0.55F) * 0.08, Math.sin(a) * speed);
            }
        }
    }

    /**
     * Corruption particles around the altar: motes flying out of the tear, dripping
     * obsidian tears and haze on the ground within a breathing radius. At most once
     * per game tick.
     */
    private static void spawnCorruption(final Level level, final RiftAltarBlockEntity altar,
                                        final ClientState state, final float alphaMul) {
        if (alphaMul <= 0.02F) {
            return;
        }
        final long now = level.getGameTime();
        // Several frames per tick share one run.
        if (now == state.lastCorruptTick) {
            return;
        }
        state.lastCorruptTick = now;
        final RandomSource lr = level.getRandom();
        final BlockPos LORIGIN = altar.getBlockPos();
        final double cx = LORIGIN.getX() + 0.5;
        final double footY = LORIGIN.getY();
        final double cz = LORIGIN.getZ() + 0.5;
        final double midY = footY + 6.5;
        // Motes flying out of the tear.
        for (int i = 0; i < 1; i++) {
            if (lr.nextFloat() > alphaMul) {
                continue;
            }
            final float a = lr.nextFloat() * TAU;
            final double mx = cx + Math.cos(a) * (0.3 + lr.nextFloat() * 0.5);
            final double my = midY + (lr.nextFloat() - 0.42F) * 2.6;
            final double mz = cz + Math.sin(a) * (0.3 + lr.nextFloat() * 0.5);
            final double s = 0.16 + lr.nextFloat() * 0.11;
            level.addParticle(ModParticles.VOID_MOTE, mx, my, mz,
                    Math.cos(a) * s, -(0.01 + lr.nextFloat() * 0.02), Math.sin(a) * s);
        }
        // Obsidian tear drips below the tear, every third tick at most.
        if (now % 3 == 0 && lr.nextFloat() < alphaMul) {
            final double drop = 1.1 + lr.nextFloat() * 0.8;
            // Narrower the lower the drop falls: drop 1.2 gives 0.88 * sqrt(0.64) = 0.704. The x
            // spread is ±halfWidth and the z spread ±halfWidth / 2.
            final double halfWidth = 0.88F * Math.sqrt(Math.max(0.0, 1.0 - drop / 2.0 * (drop / 2.0)));
            level.addParticle(ParticleTypes.FALLING_OBSIDIAN_TEAR,
                    cx + (lr.nextFloat() - 0.5) * 2.0 * halfWidth, midY - drop, cz + (lr.nextFloat() - 0.5) * halfWidth,
                    0.0, 0.0, 0.0);
        }
        // Ground haze within a radius breathing between 3 and 12 blocks.
        final float reach = 3.0F
                + 9.0F * (0.5F - 0.5F * Mth.cos(now * 0.011F + (altar.getRiftVisualSeed() & 0x3fL) * 0.1F));
        for (int ti = 0; ti < 2; ti++) {
            if (lr.nextFloat() > alphaMul) {
                continue;
            }
            final float ca = lr.nextFloat() * TAU;
            // Haze lands between 55% and 100% of the current reach.
            final double crr = reach * (0.55 + 0.45 * lr.nextFloat());
            final double tx = cx + Math.cos(ca) * crr;
            final double tz = cz + Math.sin(ca) * crr;
            // Columns whose surface lies more than 8 blocks above or below the altar's base are
            // skipped.
            final int sy = level.getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(tx), (int) Math.floor(tz));
            if (Math.abs(sy - footY) > 8.0) {
                continue;
            }
            // Random draws still happen every tick; these checks only let motes through on even
            // ticks and haze every fifth tick.
            if (ti == 0 && (now & 1L) == 0L) {
                level.addParticle(ModParticles.VOID_MOTE,
                        tx, sy + 0.15, tz, Math.cos(ca) * 0.055, 0.012, Math.sin(ca) * 0.055);
            }
            if (ti == 1 && now % 5 == 0) {
                level.addParticle(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, CORRUPT_MOTE_ARGB),
                        tx, sy + 0.4, tz, 0.0, 0.06, 0.0);
            }
        }
    }

    /** Two spiralling strands from the altar up to the tear, with a travelling bright pulse. */
    private static void drawEssenceRibbon(final VertexConsumer consumer, final Matrix4f m,
                                          final float time, final float alphaMul) {
        if (alphaMul <= 0.02F) {
            return;
        }
        final float y1 = 1.25F;
        final float y2 = 4.5F;
        final int segs = 16;
        for (int strand = 0; strand < 2; strand++) {
            // The two strands sit half a turn apart.
            final float phase = strand * 3.1415927F;
            // The bright pulse climbs from bottom to top about every 56 ticks; the second strand's
            // pulse runs half a cycle behind.
            final float pulse = fract(time * 0.018F + strand * 0.5F);
            float lastX = 0.0F;
            float lastY = 0.0F;
            float lastZ = 0.0F;
            boolean have = false;
            for (int s = 0; s <= segs; s++) {
                final float t = (float) s / segs;
                final float y = y1 + (y2 - y1) * t;
                // Radius 0.1 at both ends, 0.3 mid-height.
                final float wid = 0.1F + 0.2F * (float) Math.sin(t * Math.PI);
                // 7.5 rad of twist over the height, turning at 0.055 rad per tick.
                final float a = time * 0.055F + t * 7.5F + phase;
                final float x = (float) Math.cos(a) * wid;
                final float z = (float) Math.sin(a) * wid;
                if (have) {
                    // Glow within 1/6 of the pulse position; example: t 0.5 and pulse 0.55 give
                    // 0.7.
                    final float glow = Math.max(0.0F, 1.0F - Math.abs(t - pulse) * 6.0F);
                    // Alpha drops to 65% at the top.
                    final int alpha = (int) ((55.0F + 150.0F * glow) * alphaMul * (1.0F - 0.35F * t));
                    ribbon3D(consumer, m, lastX, lastY, lastZ, x, y, z, 0.035F, lerp(170, 235, glow),
                            lerp(80, 200, glow), lerp(240, 255, glow), alpha, alpha);
                }
                lastX = x;
                lastY = y;
                lastZ = z;
                have = true;
            }
        }
    }

    /** Three wavy rings expanding outward from the tear and fading. */
    private static void distortionRings(final VertexConsumer consumer, final Matrix4f m, final float time,
                                        final float p, final int r, final int g, final int b) {
        if (p < 0.35F) {
            return;
        }
        // Rings appear from p = 0.35 and reach full strength at 0.55.
        final float fadeIn = Mth.clamp((p - 0.35F) / 0.2F, 0.0F, 1.0F);
        final int segs = 24;
        final float[] xs = new float[segs];
        final float[] ys = new float[segs];
        for (int ring = 0; ring < 3; ring++) {
            // Each ring cycles about every 28.6 ticks, a third of a cycle apart, growing from 1.25
            // to 2.3 times the ellipse while fading from alpha 42.
            final float age = fract(time * 0.035F + ring / 3.0F);
            final float scale = 1.25F + age * 1.05F;
            final int alpha = (int) (42.0F * (1.0F - age) * fadeIn);
            if (alpha > 1) {
                for (int i = 0; i < segs; i++) {
                    final float a = TAU * i / segs;
                    // ±4% wobble with three lobes.
                    final float wob = 1.0F + 0.04F * (float) Math.sin(a * 3.0F + time * 0.1F + ring * 2.0F);
                    xs[i] = (float) Math.cos(a) * 1.1F * scale * wob;
                    ys[i] = (float) Math.sin(a) * 2.0F * scale * wob;
                }
                rimStrip(consumer, m, xs, ys, 0.035F, r, g, b, alpha, 0.12F);
            }
        }
    }

    private static float fract(final float f) {
        // Always in [0, 1), also for negatives; example: -0.25 gives 0.75.
        return f - (float) Math.floor(f);
    }

    // =====================================================================
    // Collapse
    // =====================================================================

    private static void renderCollapse(final PoseStack pose, final DrawBuffers buffers,
                                       final float time, final long seed, final float k, final boolean completed) {
        // k runs 0 to 1; at 1 nothing is drawn.
        if (k >= 1.0F) {
            return;
        }
        // The tear narrows and closes.
        final float shrink = 1.0F - easeIn(Math.min(1.0F, k / 0.6F));
        if (shrink > 0.02F) {
            renderTear(pose, buffers, time, seed, shrink, 1.0F, 1.1F, 0.0F, 0.0F, 0, false, 1.0F);
        }
        // A widening, fading flash line where the tear was.
        if (k > 0.45F) {
            // Example: k = 0.725 gives fade 0.5, half-length 1.98, half-width 0.07 and alpha 110.
            final float fade = 1.0F - (k - 0.45F) / 0.55F;
            pose.pushPose();
            pose.translate(0.5F, TEAR_Y, 0.5F);
            final float camYaw = Minecraft.getInstance().gameRenderer.mainCamera().yRot();
            pose.rotate(Axis.YP.rotationDegrees(-camYaw));
            final Matrix4f m = pose.last().pose();
            final VertexConsumer lg = buffers.getBuffer(RenderTypes.lightning());
            // Warm light for a completed vision, violet for other endings.
            final int wr = completed ? 255 : 150;
            final int wg = completed ? 230 : 60;
            final int wb = completed ? 160 : 190;
            final int wa = (int) (220 * fade);
            final float len = 1.1F * (1.0F + (1.0F - fade) * 1.6F);
            ribbonPair(lg, m, -len, 0.0F, len, 0.0F, (0.1F * fade) + 0.02F, wr, wg, wb, wa, 0.08F);
            pose.popPose();
        }
        if (completed) {
            // Collapse progress spans 15 ticks, so age runs 0 to 26 and every ring and the
            // cylinder finish within it.
            shockwave(pose, buffers, k * 26.0F, 255, 220, 150);
        }
    }

    /**
     * Draws the tear with its centre at the current pose origin, either opening
     * ({@code opening} progress while {@code collapse} is 0) or closing
     * ({@code collapse} above 0). The additive layers go through {@link LateGlow}.
     */
    public static void tearAt(final PoseStack pose, final DrawBuffers buffers, final float time, final long seed,
                              final float opening, final float collapse) {
        pose.pushPose();
        // Cancels the offset renderTear adds, so the tear centre lands on the caller's origin.
        pose.translate(-0.5F, -TEAR_Y, -0.5F);
        if (collapse >= 1.0F) {
            // The pushed pose is popped before returning, so the caller's stack stays balanced.
            pose.popPose();
            return;
        }
        if (collapse > 0.0F) {
            // Same closing curve as renderCollapse.
            final float shrink = 1.0F - easeIn(Math.min(1.0F, collapse / 0.6F));
            if (shrink > 0.02F) {
                renderTear(pose, buffers, time, seed, shrink, 1.0F, 1.1F, 0.0F, 0.0F, 0, false, 1.0F, LateGlow.consumers(buffers));
            }
        } else {
            // Same wobble, tint and lash rules as renderOpening's tear, without the shards,
            // ribbons or shockwave.
            final float k = Mth.clamp(opening, 0.0F, 1.0F);
            final float senseTear = k < 0.5F ? 0.7F + 0.3F * (float) Math.sin(time * 1.7F)
                    : (k < 0.85F ? 1.1F : 1.2F);
            final float senseGrow = Mth.clamp((k - 0.55F) / 0.4F, 0.0F, 1.0F);
            final int senseLashes = k > 0.45F ? 1 + (int) (k * 3.5F) : 0;
            renderTear(pose, buffers, time, seed, openGrowW(k), openGrowH(k), senseTear, 0.0F, 0.0F, senseLashes, false, senseGrow, LateGlow.consumers(buffers));
        }
        pose.popPose();
    }

    // =====================================================================
    // Shockwave rings & arena wall
    // =====================================================================

    private static void shockwave(final PoseStack pose, final DrawBuffers buffers,
                                  final float age, final int r, final int g, final int b) {
        pose.pushPose();
        // Just above the block's base, at its centre.
        pose.translate(0.5F, 0.15F, 0.5F);
        shockwaveCore(pose, buffers, age, r, g, b);
        pose.popPose();
    }

    /**
     * The ground shockwave at the pose origin: a central flash, three expanding rings
     * and a rising translucent cylinder.
     */
    public static void shockwaveCore(final PoseStack pose, final DrawBuffers buffers,
                                     final float age, final int r, final int g, final int b) {
        final Matrix4f m = pose.last().pose();
        final VertexConsumer lg = buffers.getBuffer(RenderTypes.lightning());
        // Flash for the first 4 ticks; example: age 2 gives alpha 115 out to radius 2.95.
        if (age < 4.0F) {
            final float fa = 1.0F - age / 4.0F;
            final int wa = (int) (230 * fa);
            final int segs = 24;
            final float ir = 2.2F + (1.0F - fa) * 1.5F;
            for (int i = 0; i < segs; i++) {
                final float a1 = TAU * i / segs;
                final float a2 = TAU * (i + 1) / segs;
                RenderVerts.quadAdd(lg, m, 0.0F, 0.0F, 0.0F, 255, 240, 255, wa,
                        0.0F, 0.0F, 0.0F, 255, 240, 255, wa,
                        (float) Math.cos(a1) * ir, 0.0F, (float) Math.sin(a1) * ir, r, g, b, 0,
                        (float) Math.cos(a2) * ir, 0.0F, (float) Math.sin(a2) * ir, r, g, b, 0);
            }
        }
        // crisp front + two delayed, wider, fainter rings
        swRing(lg, m, age, 0.0F, 10.0F, 16.0F, 0.8F, 235, r, g, b, 0.55F);
        swRing(lg, m, age, 4.0F, 14.0F, 11.0F, 1.5F, 120, r, g, b, 0.0F);
        swRing(lg, m, age, 8.0F, 14.0F, 7.5F, 1.9F, 60, r, g, b, 0.0F);
        // A dark translucent cylinder wall expanding with the wave.
        {
            final float pt = age / 16.0F;
            if (pt < 1.0F) {
                // Quartic ease-out to radius 19 over 16 ticks; example: age 8 gives 19 * 0.9375,
                // about 17.8, with alpha 82.
                final float radius = 19.0F * (1.0F - (1.0F - pt) * (1.0F - pt) * (1.0F - pt) * (1.0F - pt));
                final int alpha = (int) (165 * (1.0F - pt));
                if (radius > 0.5F && alpha > 0) {
                    final PoseStack.Pose lastx = pose.last();
                    final Matrix4f mx = lastx.pose();
                    final VertexConsumer translucent = buffers.getBuffer(GlowLayers.entityTranslucent(WHITE));
                    final int light = LightCoordsUtil.pack(15, 15);
                    final int segs = 48;
                    final float height = 7.0F;
                    for (int i = 0; i < segs; i++) {
                        final float a1 = TAU * i / segs;
                        final float a2 = TAU * (i + 1) / segs;
                        final float cos1 = (float) Math.cos(a1);
                        final float sin1 = (float) Math.sin(a1);
                        final float cos2 = (float) Math.cos(a2);
                        final float sin2 = (float) Math.sin(a2);
                        final float x1 = cos1 * radius;
                        final float z1 = sin1 * radius;
                        final float x2 = cos2 * radius;
                        final float z2 = sin2 * radius;
                        tVert(translucent, lastx, mx, light, x1, 0.0F, z1, 5, 2, 10, alpha);
                        tVert(translucent, lastx, mx, light, x2, 0.0F, z2, 5, 2, 10, alpha);
                        // Top vertices at height 7 have alpha 0, so the cylinder fades upward.
                        tVert(translucent, lastx, mx, light, x2, height, z2, 5, 2, 10, 0);
                        tVert(translucent, lastx, mx, light, x1, height, z1, 5, 2, 10, 0);
                    }
                }
            }
        }
    }

    private static void swRing(final VertexConsumer lg, final Matrix4f m,
                               final float age, final float start, final float life, final float maxR,
                               final float width, final int a0, final int r, final int g, final int b,
                               final float capAlpha) {
        // Progress through this ring's own life; outside (0, 1) nothing is drawn.
        final float p = (age - start) / life;
        if (p <= 0.0F || p >= 1.0F) {
            return;
        }
        // Quartic ease-out; example: life 10, maxR 16 and age 5 give outer radius 15 and alpha
        // 117.
        final float outer = maxR * (1.0F - (1.0F - p) * (1.0F - p) * (1.0F - p) * (1.0F - p));
        final int alpha = (int) (a0 * (1.0F - p));
        if (alpha <= 0) {
            return;
        }
        final int segs = 40;
        // Alpha is 0 at the inner edge and full at the outer, so the leading edge is brightest.
        final float inner = Math.max(0.1F, outer - width);
        for (int i = 0; i < segs; i++) {
            final float a1 = TAU * i / segs;
            final float a2 = TAU * (i + 1) / segs;
            final float ca = (float) Math.cos(a1);
            final float sa = (float) Math.sin(a1);
            final float cb = (float) Math.cos(a2);
            final float sb = (float) Math.sin(a2);
            RenderVerts.quadAdd(lg, m, ca * inner, 0.0F, sa * inner, r, g, b, 0, cb * inner, 0.0F, sb * inner, r, g, b, 0,
                    cb * outer, 0.0F, sb * outer, r, g, b, alpha, ca * outer, 0.0F, sa * outer, r, g, b, alpha);
            // capAlpha serves as the height of a vertical lip along the ring's outer edge; 0
            // disables it.
            if (capAlpha > 0.0F) {
                RenderVerts.quadAdd(lg, m, ca * outer, 0.0F, sa * outer, 255, 235, 255, alpha,
                        cb * outer, 0.0F, sb * outer, 255, 235, 255, alpha,
                        cb * outer, capAlpha, sb * outer, r, g, b, 0,
                        ca * outer, capAlpha, sa * outer, r, g, b, 0);
            }
        }
    }

    /**
     * The arena wall: a translucent cylinder around the altar with glowing bands and
     * arcs, plus ripples where players stand close outside it.
     */
    private static void renderWall(final RiftAltarBlockEntity altar, final Level level,
                                   final PoseStack pose, final DrawBuffers buffers,
                                   final float time, final float a) {
        if (a <= 0.01F) {
            return;
        }
        final BlockPos center = altar.getBlockPos();
        pose.pushPose();
        pose.translate(0.5F, 0.0F, 0.5F);
        final PoseStack.Pose last = pose.last();
        final Matrix4f m = last.pose();
        final int light = LightCoordsUtil.pack(15, 15);
        // One full turn about every 140 ticks.
        final float sweep = time * 0.045F % TAU;
        final VertexConsumer translucent = buffers.getBuffer(GlowLayers.entityTranslucent(WHITE));
        final int wallAlpha = (int) (95.0F * a);
        for (int i = 0; i < WALL_SEGS; i++) {
            final int j = (i + 1) % WALL_SEGS;
            final float a1 = TAU * i / 96.0F;
            final float a2 = TAU * j / 96.0F;
            // Bottom vertices carry wallAlpha and the top ones 0.
            wallQuadTrans(translucent, last, m, light, (float) Math.cos(a1) * WALL_RADIUS, 0.0F,
                    (float) Math.sin(a1) * WALL_RADIUS, (float) Math.cos(a2) * WALL_RADIUS, 0.0F,
                    (float) Math.sin(a2) * WALL_RADIUS, WALL_HEIGHT, WALL_HEIGHT, wallAlpha);
        }
        final VertexConsumer lg = buffers.getBuffer(RenderTypes.lightning());
        // Glow rings just inside and just outside WALL_RADIUS.
        wallGlowRing(lg, m, time, a, sweep, 21.92F);
        wallGlowRing(lg, m, time, a, sweep, 22.08F);
        // Counter-rotating arcs at heights 2.6 and 5.0.
        wallArcs(lg, m, time * 0.02F, 3, 1.05F, 2.6F, (int) (85.0F * a), 21.92F);
        wallArcs(lg, m, -time * 0.015F, 2, 1.57F, 5.0F, (int) (65.0F * a), 21.92F);
        // Ripples for players within 4 blocks outside the wall.
        for (Player player : level.players()) {
            final double dx = player.getX() - (center.getX() + 0.5);
            final double dz = player.getZ() - (center.getZ() + 0.5);
            // Horizontal distance outside the wall; players inside it get no ripple.
            final double outside = Math.sqrt(dx * dx + dz * dz) - WALL_RADIUS;
            if (outside < 0.0 || outside > 4.0) {
                continue;
            }
            // 1 at the wall face, 0 at 4 blocks out; example: 1 block out gives 0.75.
            final float strength = (float) (1.0 - outside / 4.0);
            final float angle = (float) Math.atan2(dz, dx);
            // Height relative to the altar's base, clamped to the wall's 0.6 to 6.9 range.
            final float height = Mth.clamp((float) (player.getY() - center.getY()) + 0.9F, 0.6F, 6.9F);
            // The player id offsets the ripple timing, so ripples for different players fall out
            // of step.
            touchRipple(lg, m, time, player.getId(), angle, height, strength * a, 22.08F);
        }
        pose.popPose();
    }

    /** Glowing bands at the top and bottom of the wall, plus a sweeping vertical highlight. */
    private static void wallGlowRing(final VertexConsumer consumer, final Matrix4f m, final float time,
                                     final float a, final float sweep, final float radius) {
        for (int i = 0; i < WALL_SEGS; i++) {
            final int j = (i + 1) % WALL_SEGS;
            final float a1 = TAU * i / 96.0F;
            final float a2 = TAU * j / 96.0F;
            final float x1 = (float) Math.cos(a1) * radius;
            final float z1 = (float) Math.sin(a1) * radius;
            final float x2 = (float) Math.cos(a2) * radius;
            final float z2 = (float) Math.sin(a2) * radius;
            // Alpha 50 to 170, five waves around the ring drifting with time.
            final int topAlpha = (int) ((110.0F + 60.0F * (float) Math.sin(a1 * 5.0F - time * 0.12F)) * a);
            RenderVerts.quadAdd(consumer, m, x1, 7.32F, z1, CROWN_R, CROWN_G, CROWN_B, topAlpha,
                    x2, 7.32F, z2, CROWN_R, CROWN_G, CROWN_B, topAlpha,
                    x2, 7.6F, z2, CROWN_R, CROWN_G, CROWN_B, 0, x1, 7.6F, z1, CROWN_R, CROWN_G, CROWN_B, 0);
            final int footAlpha = (int) (95.0F * a);
            RenderVerts.quadAdd(consumer, m, x1, 0.05F, z1, CROWN_R, CROWN_G, CROWN_B, footAlpha,
                    x2, 0.05F, z2, CROWN_R, CROWN_G, CROWN_B, footAlpha,
                    x2, 0.45F, z2, CROWN_R, CROWN_G, CROWN_B, 0, x1, 0.45F, z1, CROWN_R, CROWN_G, CROWN_B, 0);
            // The vertical highlight covers segments within 0.22 rad of the sweep angle, fading
            // toward that edge.
            final float dist = angleDist(a1, sweep);
            if (dist < 0.22F) {
                final int sweepAlpha = (int) (90.0F * (1.0F - dist / 0.22F) * a);
                RenderVerts.quadAdd(consumer, m, x1, 0.0F, z1, 200, 120, 255, sweepAlpha,
                        x2, 0.0F, z2, 200, 120, 255, sweepAlpha,
                        x2, 7.5F, z2, 200, 120, 255, 0, x1, 7.5F, z1, 200, 120, 255, 0);
            }
        }
    }

    /** {@code count} horizontal arcs on the wall at height {@code y}. */
    private static void wallArcs(final VertexConsumer consumer, final Matrix4f m, final float rot, final int count,
                                 final float sweep, final float y, final int alpha, final float radius) {
        // Each arc is 10 chords in a band 0.36 tall of constant alpha.
        final int segs = 10;
        for (int c = 0; c < count; c++) {
            final float start = rot + TAU * c / count;
            for (int s = 0; s < segs; s++) {
                final float a1 = start + sweep * s / segs;
                final float a2 = start + sweep * (s + 1) / segs;
                final float x1 = (float) Math.cos(a1) * radius;
                final float z1 = (float) Math.sin(a1) * radius;
                final float x2 = (float) Math.cos(a2) * radius;
                final float z2 = (float) Math.sin(a2) * radius;
                RenderVerts.quadAdd(consumer, m, x1, y - 0.18F, z1, GLOW_R, GLOW_G, GLOW_B, alpha,
                        x2, y - 0.18F, z2, GLOW_R, GLOW_G, GLOW_B, alpha,
                        x2, y + 0.18F, z2, GLOW_R, GLOW_G, GLOW_B, alpha,
                        x1, y + 0.18F, z1, GLOW_R, GLOW_G, GLOW_B, alpha);
            }
        }
    }

    /** A glow patch and two expanding rings on the wall where a player is near. */
    private static void touchRipple(final VertexConsumer consumer, final Matrix4f m, final float time,
                                    final int id, final float angle, final float y, final float strength,
                                    final float radius) {
        patchQuad(consumer, m, angle, y, 0.1F, 1.3F, 233, 205, 255, (int) (70.0F * strength), radius);
        for (int k = 0; k < 2; k++) {
            // Two rings half a cycle apart, each growing from 0 to 2.2 about every 8.3 ticks;
            // example: fraction 0.25 gives size 0.55 and alpha 220 * strength * 0.75.
            final float size = (time * 0.12F + id * 0.37F + k * 0.5F) % 1.0F * 2.2F;
            if (size < 0.05F) {
                continue;
            }
            ringOnWall(consumer, m, angle, y, size, (int) (220.0F * strength * (1.0F - size / 2.2F)), radius);
        }
    }

    /** A ring of the given size drawn on the wall cylinder around (angle, y). */
    private static void ringOnWall(final VertexConsumer consumer, final Matrix4f m, final float angle,
                                   final float y, final float size, final int alpha, final float radius) {
        final int segs = 14;
        // Width in blocks becomes an angle by dividing by the radius, height is used as is, so the
        // ring is roughly round on the cylinder's surface.
        float prevA = angle + size / radius;
        float prevY = y;
        for (int i = 1; i <= segs; i++) {
            final float t = TAU * i / segs;
            final float na = angle + (float) Math.cos(t) * size / radius;
            final float ny = y + (float) Math.sin(t) * size;
            final float x1 = (float) Math.cos(prevA) * radius;
            final float z1 = (float) Math.sin(prevA) * radius;
            final float x2 = (float) Math.cos(na) * radius;
            final float z2 = (float) Math.sin(na) * radius;
            RenderVerts.quadAdd(consumer, m, x1, prevY - 0.06F, z1, 235, 205, 255, alpha,
                    x2, ny - 0.06F, z2, 235, 205, 255, alpha,
                    x2, ny + 0.06F, z2, 235, 205, 255, alpha,
                    x1, prevY + 0.06F, z1, 235, 205, 255, alpha);
            prevA = na;
            prevY = ny;
        }
    }

    /** A vertical glow patch on the wall, brightest at {@code y}. */
    private static void patchQuad(final VertexConsumer consumer, final Matrix4f m, final float angle,
                                  final float y, final float halfAngle, final float halfHeight,
                                  final int r, final int g, final int b, final int alpha, final float radius) {
        // halfAngle 0.1 at radius 22.08 spans about 4.4 blocks of wall.
        final float a1 = angle - halfAngle;
        final float a2 = angle + halfAngle;
        final float x1 = (float) Math.cos(a1) * radius;
        final float z1 = (float) Math.sin(a1) * radius;
        final float x2 = (float) Math.cos(a2) * radius;
        final float z2 = (float) Math.sin(a2) * radius;
        // Two quads meeting at y with full alpha, fading to 0 above and below.
        RenderVerts.quadAdd(consumer, m, x1, y - halfHeight, z1, r, g, b, 0, x2, y - halfHeight, z2, r, g, b, 0,
                x2, y, z2, r, g, b, alpha, x1, y, z1, r, g, b, alpha);
        RenderVerts.quadAdd(consumer, m, x1, y, z1, r, g, b, alpha, x2, y, z2, r, g, b, alpha,
                x2, y + halfHeight, z2, r, g, b, 0, x1, y + halfHeight, z1, r, g, b, 0);
    }

    // angular distance between two headings (wraps)
    private static float angleDist(final float a, final float b) {
        // Java's % keeps the sign, so abs gives 0 to TAU and the min folds that into 0 to π.
        // Example: 0.1 and 6.2 give min(6.1, 0.183) = 0.183.
        final float d = Math.abs((a - b) % TAU);
        return Math.min(d, TAU - d);
    }

    /** A closed strip of the given half-width along a polygon, offset along the vertex normals. */
    private static void rimStrip(final VertexConsumer consumer, final Matrix4f m, final float[] xs,
                                 final float[] ys, final float halfWidth, final int r, final int g, final int b,
                                 final int alpha, final float z) {
        final int n = xs.length;
        final float[] offX = new float[n];
        final float[] offY = new float[n];
        for (int i = 0; i < n; i++) {
            final int prev = (i + n - 1) % n;
            final int next = (i + 1) % n;
            final float ex1 = xs[i] - xs[prev];
            final float ey1 = ys[i] - ys[prev];
            final float ex2 = xs[next] - xs[i];
            final float ey2 = ys[next] - ys[i];
            final float l1 = (float) Math.sqrt(ex1 * ex1 + ey1 * ey1);
            final float l2 = (float) Math.sqrt(ex2 * ex2 + ey2 * ey2);
            // A zero-length edge contributes no normal.
            final float n1x = l1 > 0.0001F ? -ey1 / l1 : 0.0F;
            final float n1y = l1 > 0.0001F ? ex1 / l1 : 0.0F;
            final float n2x = l2 > 0.0001F ? -ey2 / l2 : 0.0F;
            final float n2y = l2 > 0.0001F ? ex2 / l2 : 0.0F;
            float nx = n1x + n2x;
            float ny = n1y + n2y;
            float nl = (float) Math.sqrt(nx * nx + ny * ny);
            // When the two edge normals cancel, the next edge's normal is used alone.
            if (nl < 0.001F) {
                nx = n2x;
                ny = n2y;
                nl = 1.0F;
            }
            // Offsets use the unit sum of the two edge normals; the strip spans both sides of the
            // polygon, so its winding does not matter.
            offX[i] = nx / nl * halfWidth;
            offY[i] = ny / nl * halfWidth;
        }
        for (int i = 0; i < n; i++) {
            final int j = (i + 1) % n;
            RenderVerts.quadAdd(consumer, m, xs[i] - offX[i], ys[i] - offY[i], z, r, g, b, alpha,
                    xs[i] + offX[i], ys[i] + offY[i], z, r, g, b, alpha, xs[j] + offX[j], ys[j] + offY[j], z, r,
                    g, b, alpha, xs[j] - offX[j], ys[j] - offY[j], z, r, g, b, alpha);
        }
    }

    /** A flat segment in the tear plane plus a crossing quad along z, so it keeps width edge-on. */
    private static void ribbonPair(final VertexConsumer consumer, final Matrix4f m, final float x1, final float y1,
                                   final float x2, final float y2, final float width,
                                   final int r, final int g, final int b, final int alpha, final float z) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        final float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.0001F) {
            return;
        }
        // In-plane quad across the segment; the second quad spans depth ±width, so the line keeps
        // its width when seen edge-on.
        final float px = -dy / len * width;
        final float py = dx / len * width;
        RenderVerts.quadAdd(consumer, m, x1 - px, y1 - py, z, r, g, b, alpha, x1 + px, y1 + py, z, r, g, b,
                alpha, x2 + px, y2 + py, z, r, g, b, alpha, x2 - px, y2 - py, z, r, g, b, alpha);
        RenderVerts.quadAdd(consumer, m, x1, y1, z - width, r, g, b, alpha, x1, y1, z + width, r, g, b, alpha, x2, y2,
                z + width, r, g, b, alpha, x2, y2, z - width, r, g, b, alpha);
    }

    /** One core wedge from the centre to a rim edge, drawn as a degenerate quad. */
    private static void coreTri(final VertexConsumer consumer, final PoseStack.Pose pose, final Matrix4f m,
                                final int light, final float x1, final float y1, final float x2, final float y2) {
        // Centre, edge i, edge j, centre: the repeated centre makes the quad a triangle.
        coreVert(consumer, pose, m, light, 0.0F, 0.0F, CORE_R, CORE_G, CORE_B);
        coreVert(consumer, pose, m, light, x1, y1, CORE_EDGE_R, CORE_EDGE_G, CORE_EDGE_B);
        coreVert(consumer, pose, m, light, x2, y2, CORE_EDGE_R, CORE_EDGE_G, CORE_EDGE_B);
        coreVert(consumer, pose, m, light, 0.0F, 0.0F, CORE_R, CORE_G, CORE_B);
    }

    private static void coreVert(final VertexConsumer consumer, final PoseStack.Pose pose, final Matrix4f m,
                                 final int light, final float x, final float y, final int r, final int g, final int b) {
        // Opaque, at depth 0, behind the additive layers.
        consumer.addVertex(m, x, y, 0.0F).setColor(r, g, b, 255).setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /** A wall quad fading from {@code alpha} at the bottom to clear at the top. */
    private static void wallQuadTrans(final VertexConsumer consumer, final PoseStack.Pose pose, final Matrix4f m,
                                      final int light, final float x1, final float y1, final float z1,
                                      final float x2, final float y2, final float z2,
                                      final float top1, final float top2, final int alpha) {
        // Both bottom corners first, then the tops, which get alpha 0.
        transVert(consumer, pose, m, light, x1, y1, z1, alpha);
        transVert(consumer, pose, m, light, x2, y2, z2, alpha);
        transVert(consumer, pose, m, light, x2, top2, z2, 0);
        transVert(consumer, pose, m, light, x1, top1, z1, 0);
    }

    private static void transVert(final VertexConsumer consumer, final PoseStack.Pose pose, final Matrix4f m,
                                  final int light, final float x, final float y, final float z, final int alpha) {
        // Normal points up for every wall vertex.
        consumer.addVertex(m, x, y, z).setColor(WALL_R, WALL_G, WALL_B, alpha).setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 1.0F, 0.0F);
    }

    private static void tVert(final VertexConsumer consumer, final PoseStack.Pose pose, final Matrix4f m,
                              final int light, final float x, final float y, final float z,
                              final int r, final int g, final int b, final int alpha) {
        // Normal along local +z, the tear plane's facing direction.
        consumer.addVertex(m, x, y, z).setColor(r, g, b, alpha).setUv(0.5F, 0.5F)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0.0F, 0.0F, 1.0F);
    }

    /** A flat translucent segment, extended by its width past both ends. */
    private static void transRibbon(final VertexConsumer consumer, final PoseStack.Pose pose, final Matrix4f m,
                                    final int light, final float x1, final float y1, final float x2, final float y2,
                                    final float width, final int r, final int g, final int b, final int alpha,
                                    final float z) {
        final float dx = x2 - x1;
        final float dy = y2 - y1;
        final float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.0001F) {
            return;
        }
        // Both ends are extended by the width, so consecutive vein segments overlap at the shared
        // point.
        final float ex = dx / len * width;
        final float ey = dy / len * width;
        final float sx = x1 - ex;
        final float sy = y1 - ey;
        final float fx = x2 + ex;
        final float fy = y2 + ey;
        final float px = -dy / len * width;
        final float py = dx / len * width;
        tVert(consumer, pose, m, light, sx - px, sy - py, z, r, g, b, alpha);
        tVert(consumer, pose, m, light, sx + px, sy + py, z, r, g, b, alpha);
        tVert(consumer, pose, m, light, fx + px, fy + py, z, r, g, b, alpha);
        tVert(consumer, pose, m, light, fx - px, fy - py, z, r, g, b, alpha);
    }

    private static int lerp(final int a, final int b, final float t) {
        // Truncates toward zero, and t outside 0 to 1 extrapolates. Example: lerp(140, 255, 0.5) =
        // 197.
        return (int) (a + (b - a) * t);
    }

    private static float easeOut(final float t) {
        // Quadratic; example: 0.5 gives 0.75.
        return 1.0F - (1.0F - t) * (1.0F - t);
    }

    private static float easeIn(final float t) {
        // Quadratic; example: 0.5 gives 0.25.
        return t * t;
    }

    private static float easeInOut(final float t) {
        // Quadratic on each half; examples: 0.25 gives 0.125 and 0.75 gives 0.875.
        return t < 0.5F ? 2.0F * t * t : 1.0F - (float) Math.pow(-2.0F * t + 2.0F, 2.0) / 2.0F;
    }

}
