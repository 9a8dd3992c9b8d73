/*
 * Draws in-world Numen effects each frame from render: reserve gauges over stone blocks from
 * NumenBarClientState and, only while SunstoneClientState reports active, tree flows, crop glows,
 * cave motes, sun specks, spawner pulses and dark eyes. render gathers the inputs, culls them
 * against fog and the aura distance, and draws always-on gauges before RevealClip.begin;
 * everything else is drawn inside a try/finally that always calls RevealClip.end. Trees are culled
 * to the view cone and sorted nearest first; the first marker-limit trees get full effects, and up
 * to FAR_TREES_MAX more get only a plain flow. Static caches of per-tree lore and per-pair ground
 * veins persist between frames, are filled under per-frame budgets that render resets, and are
 * cleared on a level change or when they grow too large. Most shapes are soft camera-facing discs
 * or ribbons whose alpha falls to zero at their edges.
 */
package com.melvinia.client.render;

import com.melvinia.block.BaetylBlock;
import com.melvinia.block.NumenStoneBlock;
import com.melvinia.block.PerfectBaetylBlock;
import com.melvinia.client.NumenBarClientState;
import com.melvinia.client.NumenText;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.client.TerrainIndex;
import com.melvinia.client.TreeScan;
import com.melvinia.config.SettingsManager;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.RevealColors;
import com.melvinia.util.BlocksMotion;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * In-world Numen rendering: reserve gauges over Numen stones and, while a
 * sunstone is active, the aura around trees, crop glows, cave motes, sun
 * specks, spawner pulses and dark eyes.
 */
public final class NumenBarWorldRenderer {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private NumenBarWorldRenderer() {}

    /** Plain white texture for flat quads. */
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("melvinia", "textures/misc/white.png");
    private static final int FULL_LIGHT = 0x00F000F0;
    /** Gauge label scale. */
    private static final float LABEL_SCALE = 0.025F;
    /** When set, nothing is drawn. */
    public static boolean SUPPRESSED = false;
    /** Use the ordered glow layer and draw trees far-to-near. */
    static boolean ORDERED = true;
    /** Gap between the stone's top and its gauge. */
    private static final double GAUGE_CLEARANCE = 0.35;

    /** Packet flow speed along the strands. */
    static final float FLOW_SPEED = 0.085F;
    /** Strand twist in radians per block of height. */
    static final double TWIST_PER_BLOCK = 1.05;

    /** Tube samples per block of height near the camera, per strand. */
    private static final double SAMPLES_PER_BLOCK = 5.0;
    /**
     * Minimum full ribbon width in blocks for tree strands.
     */
    private static final double STRAND_WIDTH = 0.17;
    /**
     * Width per block of distance; since drawFlow takes the larger of this and STRAND_WIDTH,
     * strands widen only past about 65 blocks (0.17 / 0.0026).
     */
    private static final double STRAND_PX_FLOOR = 0.0026;
    /**
     * Samples per strand for trees past the marker limit, whatever their height.
     */
    private static final int FAR_SAMPLES = 6;
    /** How many trees past the marker limit still get a simple flow. */
    private static final int FAR_TREES_MAX = 1_500;
    /**
     * Degrees added to the horizontal half field of view in viewConeCos, so trees just off screen
     * still pass the cone test.
     */
    private static final double CONE_MARGIN_DEG = 15.0;
    /**
     * Blocks between bright packets along a strand in strandAlpha.
     */
    private static final double PACKET_SPACING = 3.2;
    /**
     * Fill colour passed to NumenBarDraw for every gauge.
     */
    private static final int STONE_FILL = RevealColors.NUMEN;
    /**
     * Default tint, used for unknown species, for fallback lore and for vein ends whose lore is
     * not cached yet.
     */
    private static final float LOG_R = 0.35F;
    private static final float LOG_G = 0.77F;
    private static final float LOG_B = 0.43F;
    /**
     * Warm colour that mote, spark, ember and crop colours are blended toward.
     */
    private static final float MOTE_WARM_R = 0.95F;
    private static final float MOTE_WARM_G = 0.85F;
    private static final float MOTE_WARM_B = 0.42F;
    /**
     * Sway is sin(phase * 0.024) * 0.6, so a full swing lasts about 262 ticks and every tree sways
     * in step, since the formula ignores the tree.
     */
    private static final float WIND_SPEED = 0.024F;
    /**
     * Sideways lean in blocks at a trunk's top; drawFlow scales it by the square of the height
     * fraction.
     */
    private static final double WIND_LEAN = 0.6;
    /**
     * Motes per tree in drawAmbient, doubled for the elder.
     */
    private static final int AMBIENT_PER_TREE = 9;
    /**
     * Extra mote distance beyond 1.4 blocks, so motes sit 1.4 to 6.9 blocks from the trunk.
     */
    private static final double AMBIENT_RANGE = 5.5;
    /**
     * Largest horizontal distance in blocks between two trees joined by a vein.
     */
    private static final double ROOT_RANGE = 7.5;
    /**
     * Neighbours each ordinary tree tries to link to in drawRoots.
     */
    private static final int ROOT_LINKS_PER_TREE = 2;
    /**
     * Segments per vein; carve takes nine samples, ends included.
     */
    private static final int ROOT_SAMPLES = 8;
    /**
     * Largest height change in blocks between neighbouring vein samples before carve gives up on
     * the pair.
     */
    private static final int ROOT_MAX_STEP = 2;
    /**
     * Full width in blocks of a vein ribbon, split evenly on both sides of its centre line.
     */
    private static final double ROOT_WIDTH = 0.15;
    /**
     * Raises ring and vein heights slightly above the top face of the ground block they rest on.
     */
    private static final double ROOT_LIFT = 0.06;
    /**
     * Cap on the marked trees that take part in roots, not counting the elder, which is always
     * added.
     */
    private static final int ROOT_TREES = 28;
    /**
     * New vein carves allowed per frame; cached verdicts cost nothing.
     */
    private static final int VEIN_CARVES_PER_FRAME = 2;
    /**
     * Light pools per crown in drawCanopy, doubled for the elder.
     */
    private static final int CANOPY_POOLS = 5;
    /**
     * Fewest logs a tree needs to become the elder; render starts the search at this value minus
     * one and needs a strict gain.
     */
    private static final int ELDER_MIN_LOGS = 4;
    /**
     * Vein links the elder tries to make, against ROOT_LINKS_PER_TREE for other trees.
     */
    private static final int ELDER_ROOT_LINKS = 6;
    /**
     * Ember count above the elder's crown.
     */
    private static final int ELDER_EMBERS = 14;
    /**
     * Blocks an ember climbs over one cycle of its rise.
     */
    private static final double ELDER_EMBER_RISE = 9.0;
    /**
     * Samples around the elder ring, both for the ground heights and for its drawn segments.
     */
    private static final int ELDER_RING_STEPS = 28;
    /**
     * Uncached lore probes allowed per frame; trees past the budget draw with fallback lore.
     */
    private static final int LORE_PROBES_PER_FRAME = 6;
    /**
     * Crop search radius and the most crop lights fetched from TerrainIndex each frame.
     */
    private static final double CROP_RANGE = 28.0;
    private static final int CROP_CAP = 96;
    /**
     * Colour of an ungrown crop glow; drawCrops blends it toward the warm mote colour as growth
     * rises.
     */
    private static final float CROP_GREEN_R = 0.42F;
    private static final float CROP_GREEN_G = 0.85F;
    private static final float CROP_GREEN_B = 0.38F;

    /** A tree's tint and crown, probed once and cached. */
    private record Lore(float r, float g, float b,
                        boolean canopy, double canopyR, double canopyY) {}
    /** Order-independent vein key. */
    private record Pair(long a, long b) {}
    /** Carved ground curve, or {@code null} arrays when there is no path. */
    private record Vein(double[] xs, double[] ys, double[] zs) {}

    /** Per-column caches of tree lore and veins. */
    private static final Map<Long, Lore> LORE = new HashMap<>();
    /**
     * Vein verdicts per normalised tree pair; NO_VEIN marks a pair with no usable path, and a
     * missing entry means the pair has not been judged.
     */
    private static final Map<Pair, Vein> VEINS = new HashMap<>();
    /**
     * Shared sentinel for pairs judged to have no path; drawRoots checks its null arrays and skips
     * it.
     */
    private static final Vein NO_VEIN = new Vein(null, null, null);
    /**
     * The level the caches were filled for, held weakly; when it differs from the current level,
     * render clears LORE, VEINS and the ring heights.
     */
    private static WeakReference<ClientLevel> probedWorld =
            new WeakReference<>(null);
    /**
     * Remaining lore probes and vein carves for this frame; render resets both before drawing
     * trees, and lore and drawRoots spend them.
     */
    private static int loreBudget = 0;
    private static int veinBudget = 0;
    /** Per-frame tree records (sorted index, distance, fade, elder, lore), reused across frames. */
    private static int[] recIdx = new int[256];
    private static double[] recDist = new double[256];
    private static float[] recFade = new float[256];
    private static boolean[] recElder = new boolean[256];
    private static Lore[] recLore = new Lore[256];
    /**
     * Reused list that hands every gathered tree, culled ones included, to FairyFlock each frame.
     */
    private static final List<TreeScan.Tree> FLOCK_TREES = new ArrayList<>();
    /** Cached ground heights of the elder ring, keyed by the elder's column. */
    private static long ringKey = Long.MIN_VALUE;
    /**
     * Ground height under each ring sample, cached only once every sampled column had a loaded
     * chunk.
     */
    private static double[] ringY;

    /**
     * Entry point called once per frame with the world render context; returns early, drawing
     * nothing, when suppressed, when the HUD is hidden, when there is no level or player, or when
     * the pose stack or buffers are missing.
     */
    public static void render(WorldRenderContext ctx) {
        if (SUPPRESSED) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.hud.isHidden()) return;
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) return;

        // Stones are always drawn; trees, crops and motes are only fetched while the sunstone
        // state is active, so with it off only gauges remain.
        Map<Long, NumenBarClientState.StoneEntry> stones = NumenBarClientState.stones();
        List<TreeScan.Tree> trees = SunstoneClientState.isActive()
                ? TerrainIndex.trees(mc.player.position(), SettingsManager.getAuraDistance())
                : List.of();
        List<TerrainIndex.CropLight> crops = SunstoneClientState.isActive()
                ? TerrainIndex.crops(mc.player.position(), CROP_RANGE, CROP_CAP)
                : List.of();
        List<CaveShimmer.Mote> motes = SunstoneClientState.isActive()
                ? CaveShimmer.motes(level, mc.player, level.getGameTime())
                : List.of();
        // Partial tick, added to the game time to give a smooth animation clock between ticks.
        float sampleTime = ctx.tickCounter().getGameTimeDeltaPartialTick(false);
        boolean active = SunstoneClientState.isActive();
        // SunLight.update only runs while active, because the && stops short.
        boolean sunLit = active && SunLight.update(level, ctx.camera().position(), sampleTime);
        // With no stones and the sunstone off, nothing below would draw, so the frame ends here.
        if (stones.isEmpty() && trees.isEmpty() && crops.isEmpty()
                && motes.isEmpty() && !active) return;

        long time = level.getGameTime();
        // Never draw geometry beyond where the fog ends.
        FogData fog = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.fogData;
        // The nearer of the environmental and render-distance fog ends bounds what is visible.
        float fogEnd = Math.min(fog.environmentalEnd, fog.renderDistanceEnd);
        double cullRange = SettingsManager.getAuraDistance();
        // A fog end of 16 or less is ignored, leaving the aura distance as the cull range and
        // fogReach unbounded. For example, an aura distance of 64 with fog ending at 48 gives
        // cullRange 48 and fogReach 48.
        if (fogEnd > 16.0F) cullRange = Math.min(cullRange, fogEnd);
        double fogReach = fogEnd > 16.0F ? fogEnd : Double.MAX_VALUE;

        Camera camera = ctx.camera();
        // Unit look vector from the camera's pitch and yaw, used below for the view-cone test.
        Vec3 view = Vec3.directionFromRotation(camera.xRot(), camera.yRot());
        Vec3 cam = camera.position();
        PoseStack pose = ctx.matrixStack();
        DrawBuffers buffers = ctx.consumers();
        if (pose == null || buffers == null) return;

        float glow = 0.55F + 0.25F * (float) Math.sin(
                ((double) time + ctx.tickCounter().getGameTimeDeltaPartialTick(false)) * 0.1);

        // Always-on gauges first, outside the reveal clip.
        for (var entry : stones.entrySet()) {
            // Always-on gauges are drawn before RevealClip.begin, so the clip does not cover them.
            if (entry.getValue().alwaysOn())
                drawGauge(entry, level, mc, camera, cam, pose, buffers, time, fogReach);
        }
        // RevealClip.begin returns a mark that RevealClip.end needs; the finally block passes it
        // back even if drawing throws.
        int[] mark = RevealClip.begin(ctx);
        try {
            for (var entry : stones.entrySet()) {
                if (!entry.getValue().alwaysOn())
                    drawGauge(entry, level, mc, camera, cam, pose, buffers, time,
                            fogReach);
            }

            if (!trees.isEmpty()) {
                // phase is the continuous tick clock every tree effect is animated by.
                double phase = (double) time + ctx.tickCounter().getGameTimeDeltaPartialTick(false);
                List<TreeScan.Tree> ordered = new ArrayList<>();
                double coneCos = viewConeCos(mc);
                // Called once per frame, before any tree strand is drawn.
                TreeTubes.beginFrame(camera.rotation());
                for (TreeScan.Tree tree : trees) {
                    double midY = (tree.minY() + tree.maxY()) * 0.5;
                    double distSq = cam.distanceToSqr(tree.cx(), midY, tree.cz());
                    // Trees past the cull range are dropped before the cone test and the sort.
                    if (distSq > cullRange * cullRange) continue;
                    double ox = tree.cx() - cam.x;
                    double oy = midY - cam.y;
                    double oz = tree.cz() - cam.z;
                    // The cone test below divides the dot product by off to get the cosine of the
                    // angle between the look vector and the tree; a cosine under coneCos means the
                    // tree lies outside the cone.
                    double off = Math.sqrt(distSq);
                    // Close trees are exempt from the view cone.
                    if (off > 6.0 && (view.x * ox + view.y * oy
                            + view.z * oz) / off < coneCos) continue;
                    ordered.add(tree);
                }
                // Nearest first.
                ordered.sort((o, p) -> Double.compare(
                        cam.distanceToSqr(o.cx(), (o.minY() + o.maxY()) * 0.5, o.cz()),
                        cam.distanceToSqr(p.cx(), (p.minY() + p.maxY()) * 0.5, p.cz())));
                // ordered is now nearest first; the comparator recomputes each distance on every
                // comparison. With ORDERED set, the ordered glow layer is used and the second pass
                // draws far to near.
                var treeType = ORDERED ? GlowLayers.EMISSIVE_ORDERED : GlowLayers.EMISSIVE;
                VertexConsumer treeFlow = buffers.getBuffer(treeType.apply(WHITE));
                // n is the marker limit: only the first n ordered trees get full effects.
                int n = Math.min(ordered.size(), SettingsManager.getAuraMarkers());
                // The caches are cleared when the level changes or when they pass 8,192 lore or
                // 4,096 vein entries, which bounds their size.
                if (probedWorld.get() != level
                        || LORE.size() > 8_192 || VEINS.size() > 4_096) {
                    LORE.clear();
                    VEINS.clear();
                    ringY = null;
                    probedWorld = new WeakReference<>(level);
                }
                // The budgets are reset every frame before any tree is probed or carved.
                loreBudget = LORE_PROBES_PER_FRAME;
                veinBudget = VEIN_CARVES_PER_FRAME;
                // Pick the elder first: the tree with the most logs, ties to the lower key.
                long elderKey = 0L;
                // The elder is picked from every gathered tree, culled ones included. Starting at
                // three logs with a strict test means the first tree with at least four logs wins;
                // a later tree with equal logs replaces it only when its key is lower. For
                // example, trees with 5 logs and key 10, then 5 logs and key 3, leave key 3 as
                // elder.
                int elderLogs = ELDER_MIN_LOGS - 1;
                TreeScan.Tree elder = null;
                for (TreeScan.Tree tree : trees) {
                    long key = treeKey(tree);
                    if (tree.logs() > elderLogs
                            || (tree.logs() == elderLogs && elder != null && key < elderKey)) {
                        elderLogs = tree.logs();
                        elderKey = key;
                        elder = tree;
                    }
                }
                // Marked trees in nearest-first order that drawRoots links with veins.
                List<TreeScan.Tree> roots = new ArrayList<>();
                // First pass: pick the trees to draw and resolve their fade,
                // elder state and lore.
                int visible = Math.min(ordered.size(), n + FAR_TREES_MAX);
                // visible covers the marked trees plus up to FAR_TREES_MAX plain-flow trees. When
                // the record arrays are too small, they are reallocated to at least double size.
                if (recIdx.length < visible) {
                    int cap = Math.max(visible, recIdx.length * 2);
                    recIdx = new int[cap]; recDist = new double[cap]; recFade = new float[cap];
                    recElder = new boolean[cap]; recLore = new Lore[cap];
                }
                // vis counts kept records, and recIdx maps each one back to its index in ordered;
                // skipped trees leave no gap.
                int vis = 0;
                for (int i = 0; i < visible; i++) {
                    TreeScan.Tree tree = ordered.get(i);
                    long key = treeKey(tree);
                    double tMidY = (tree.minY() + tree.maxY()) * 0.5;
                    double off = Math.sqrt(cam.distanceToSqr(tree.cx(), tMidY, tree.cz()));
                    float fade = edgeFade(off, cullRange);
                    // Trees nearly faded out at the cull edge are skipped, so they use no lore
                    // probe.
                    if (fade <= 0.01F) continue;
                    // A tree counts as elder only if it is also among the marked trees. Roots then
                    // take marked trees nearest first up to ROOT_TREES, and the elder is added
                    // even past that cap.
                    boolean elderT = i < n && elder != null && key == elderKey;
                    // Lore is resolved nearest first, so the per-frame probe budget goes to the
                    // closest trees.
                    Lore lore = lore(level, tree, key);
                    // Gilding is applied to a fresh copy each frame; the cached lore keeps the
                    // plain tint.
                    if (elderT) lore = gild(lore);
                    recIdx[vis] = i; recDist[vis] = off; recFade[vis] = fade;
                    recElder[vis] = elderT; recLore[vis] = lore;
                    vis++;
                    // Roots link the nearest marked trees, always including the elder.
                    if (i < n && (roots.size() < ROOT_TREES || elderT)) roots.add(tree);
                }
                for (int r = 0; r < vis; r++) {
                    // With ORDERED, records are walked from the last one, giving far-to-near order
                    // for the ordered glow layer.
                    int p = ORDERED ? vis - 1 - r : r;          // far-first when ordered
                    int i = recIdx[p];
                    TreeScan.Tree tree = ordered.get(i);
                    double off = recDist[p];
                    float fade = recFade[p];
                    Lore lore = recLore[p];
                    // Trees past the marker limit get only a plain flow with far set: fixed
                    // samples, no near tubes and no ground sparks.
                    if (i >= n) {
                        drawFlow(treeFlow, pose, cam, camera.rotation(), tree, lore, false, phase, off, fade, lod(off), true, level);
                        continue;
                    }
                    boolean elderT = recElder[p];
                    long key = treeKey(tree);
                    // Level of detail from the distance recorded in the first pass, shared by
                    // every effect of this tree.
                    int lod = lod(off);
                    drawFlow(treeFlow, pose, cam, camera.rotation(), tree, lore, elderT, phase, off, fade, lod, false, level);
                    drawAmbient(treeFlow, pose, cam, camera.rotation(),
                            tree, lore, elderT, phase, cullRange, lod);
                    drawCanopy(treeFlow, pose, cam, camera.rotation(), tree, lore, elderT, phase, fade, lod);
                    // Falls are drawn only when the lore found a crown; fallback lore always
                    // claims one.
                    if (lore.canopy())
                        TreeFalls.draw(treeFlow, pose, cam, camera.rotation(), tree.cx(),
                                tree.cz(), tree.minY(), lore.canopyY(), lore.canopyR(),
                                lore.r(), lore.g(), lore.b(), phase, off, fade);
                    // The ring and embers are drawn only for the elder, after its flow and canopy.
                    if (elderT) {
                        drawElderRing(treeFlow, pose, cam, level, tree, lore, key, phase, fade);
                        drawEmbers(treeFlow, pose, cam, camera.rotation(), tree, lore, phase, fade, lod);
                    }
                }
                // Veins are drawn once, after all trees, because they join pairs of trees.
                drawRoots(treeFlow, pose, cam, level, roots,
                        elderKey, elder != null, phase, cullRange);
                // The flock gets every gathered tree, not only the visible ones.
                FLOCK_TREES.clear();
                FLOCK_TREES.addAll(trees);
                FairyFlock.render(treeFlow, pose, level, cam, view, camera.rotation(),
                        FLOCK_TREES, phase);
            }
            // Crops use the smaller of their own range and the cull range, so fog still limits
            // them.
            if (!crops.isEmpty()) {
                drawCrops(buffers.getBuffer(GlowLayers.EMISSIVE.apply(WHITE)), pose, cam,
                        camera.rotation(), crops, (double) time + ctx.tickCounter()
                        .getGameTimeDeltaPartialTick(false), Math.min(CROP_RANGE, cullRange));
            }
            if (!motes.isEmpty()) {
                CaveShimmer.draw(buffers.getBuffer(GlowLayers.EMISSIVE.apply(WHITE)),
                        pose, cam, camera.rotation(), view, motes,
                        (double) time + ctx.tickCounter().getGameTimeDeltaPartialTick(false));
            }
            // Sun specks are drawn only when SunLight.update reported light this frame.
            if (sunLit)
                SunSpecks.draw(buffers.getBuffer((ORDERED
                        ? GlowLayers.EMISSIVE_ORDERED : GlowLayers.EMISSIVE)
                        .apply(WHITE)), pose, cam, camera.rotation(),
                        (double) time + sampleTime);
            // The spawner pulse is refreshed before the any check, and its buffer comes from
            // AfterPackGlow.or with the clip mark, unlike the other effects.
            if (active) {
                double wall = (double) time + sampleTime;
                SpawnerPulse.refresh(level, cam, wall, cullRange);
                if (SpawnerPulse.any()) SpawnerPulse.draw(AfterPackGlow.or(buffers, mark).getBuffer(
                        GlowLayers.ADDITIVE_SEE_THROUGH.apply(WHITE)), pose, cam,
                        camera.rotation(), wall, cullRange);
                DarkEyes.draw(buffers.getBuffer(GlowLayers.ADDITIVE.apply(WHITE)),
                        pose, level, mc.player, cam, view, camera.rotation(), wall);
            }
        } finally {
            // Always runs, so the clip begun above is closed even when drawing throws.
            RevealClip.end(ctx, mark);
        }
    }

    /**
     * Draws one stone's gauge, a fill bar with a stored-over-capacity label, facing the camera
     * above the stone. The entry key is a packed block position.
     */
    private static void drawGauge(Map.Entry<Long, NumenBarClientState.StoneEntry> entry,
                                  ClientLevel level, Minecraft mc, Camera camera, Vec3 cam,
                                  PoseStack pose, DrawBuffers buffers, long time,
                                  double fogReach) {
        NumenBarClientState.StoneEntry stone = entry.getValue();
        // Entries that are no longer fresh at this game time are skipped.
        if (!NumenBarClientState.fresh(stone, time)) return;
        BlockPos core = BlockPos.of(entry.getKey());
        // Stones beyond the fog reach are skipped, so fog-hidden gauges are not drawn.
        if (!core.closerToCenterThan(cam, fogReach)) return;
        var block = level.getBlockState(core).getBlock();
        // The block at the key must still be a Numen stone; otherwise the entry is skipped.
        if (!(block instanceof NumenStoneBlock)) return;
        // Multi-block stones draw one gauge, from their bottom segment.
        BlockPos anchor = core;
        // Only the bottom segment draws, so a tall stone shows one gauge; the anchor is the
        // segment whose top the gauge sits over, two blocks up here.
        if (block instanceof PerfectBaetylBlock) {
            if (level.getBlockState(core).getValue(PerfectBaetylBlock.SEGMENT) != 0) return;
            anchor = core.above(2);
        }
        // Same rule for the two-block form, anchored one block up.
        if (block instanceof BaetylBlock) {
            if (level.getBlockState(core).getValue(BaetylBlock.SEGMENT) != 0) return;
            anchor = core.above();
        }

        // The gauge rests on the anchor's real top; an empty shape counts as a full block of
        // height 1.0.
        VoxelShape shape = level.getBlockState(anchor).getShape(level, anchor);
        double topY = shape.isEmpty()
                ? 1.0 : shape.max(Direction.Axis.Y);
        // Height above the core's base. For example, a two-block stone with a full top gives 1 +
        // 1.0 + 0.35 = 2.35.
        double barY = (anchor.getY() - core.getY()) + topY + GAUGE_CLEARANCE;

        // Label text, with both numbers shortened by NumenText.compact.
        MutableComponent value = Component.literal(
                compact(stone.stored()) + " / " + compact(stone.capacity()));
        pose.pushPose();
        // Positions are relative to the camera, centred on the core's column.
        pose.translate(core.getX() + 0.5 - cam.x,
                core.getY() + barY - cam.y,
                core.getZ() + 0.5 - cam.z);
        // Billboard toward the camera.
        pose.rotate(camera.rotation());
        // Y is negated so the label's downward axis points down in the world.
        pose.scale(LABEL_SCALE, -LABEL_SCALE, LABEL_SCALE);
        // A capacity under 1 is treated as 1, so a zero capacity cannot divide by zero.
        float frac = (float) (stone.stored() / Math.max(1.0, stone.capacity()));
        NumenBarDraw.draw(pose, buffers, frac, STONE_FILL, 1.0F, 0.0F, value, mc.font);
        pose.popPose();
    }

    /** Soft glows over growing crops that rise, grow and warm with the growth. */
    private static void drawCrops(VertexConsumer consumer, PoseStack pose, Vec3 cam,
                                  Quaternionf view, List<TerrainIndex.CropLight> crops,
                                  double time, double range) {
        // Crops draw in list order; each glow's height, size, alpha and colour all follow its
        // clamped growth.
        for (int i = 0; i < crops.size(); i++) {
            TerrainIndex.CropLight crop = crops.get(i);
            float fill = Mth.clamp(crop.growth(), 0.0F, 1.0F);
            double dist = Math.sqrt(cam.distanceToSqr(crop.pos()));
            float fade = edgeFade(dist, range);
            // Faded crops are skipped first. The bob below takes a phase per crop from 8 bits of a
            // position hash spread over a full turn, with amplitude 0.05 at no growth to 0.14 at
            // full growth.
            if (fade <= 0.01F) continue;
            // A shallow bob that grows with the fill.
            double bob = Math.sin(time * 0.026
                    + (Double.hashCode(crop.pos().x * 31 + crop.pos().z) & 0xff)
                    / 255.0 * 6.283) * (0.05 + 0.09 * fill);
            // Alpha rises with the square of growth, from 16 at no growth to 206 at full, then
            // fades at the range edge; glows under 3 are skipped.
            float alpha = (16.0F + 190.0F * fill * fill) * fade;
            if (alpha < 3.0F) continue;
            // Colour moves from crop green at no growth to the warm mote colour at full growth.
            int r = (int) (Mth.lerp(fill, CROP_GREEN_R, MOTE_WARM_R) * 255.0F);
            int g = (int) (Mth.lerp(fill, CROP_GREEN_G, MOTE_WARM_G) * 255.0F);
            int b = (int) (Mth.lerp(fill, CROP_GREEN_B, MOTE_WARM_B) * 255.0F);
            pose.pushPose();
            // The glow sits 0.3 blocks above the crop at no growth and 0.58 at full growth, plus
            // the bob.
            pose.translate(crop.pos().x - cam.x,
                    crop.pos().y + 0.3 + 0.28 * fill + bob - cam.y,
                    crop.pos().z - cam.z);
            pose.rotate(view);
            // Radius grows from 0.045 to 0.12 blocks; distance picks the disc segment count.
            softDisc(consumer, pose.last().pose(), 0.045 + 0.075 * fill,
                    r, g, b, (int) alpha, discSegments(lod(dist)));
            pose.popPose();
        }
    }

    /** Warms the elder's colours toward gold. */
    private static Lore gild(Lore lore) {
        // Each channel moves 45% toward (1.0, 0.86, 0.42); a red of 0.35 becomes 0.35 + 0.45 ×
        // 0.65 ≈ 0.64.
        return new Lore(Mth.lerp(0.45F, lore.r(), 1.0F),
                Mth.lerp(0.45F, lore.g(), 0.86F),
                Mth.lerp(0.45F, lore.b(), 0.42F),
                lore.canopy(), lore.canopyR(), lore.canopyY());
    }

    /**
     * Column key for a tree: floored x in the high 32 bits, floored z in the low 32 bits.
     */
    private static long treeKey(TreeScan.Tree tree) {
        // z is masked so a negative z cannot sign-extend over the x bits; trees in one column
        // share a key and so share lore.
        return ((long) Mth.floor(tree.cx()) << 32)
                ^ (Mth.floor(tree.cz()) & 0xFFFFFFFFL);
    }

    /** Cosine of the accepted view-cone angle: the view half-angle widened
     *  for a wide aspect (Minecraft's FOV is vertical) plus a margin,
     *  capped at 85 degrees. */
    private static double viewConeCos(Minecraft mc) {
        // The FOV option is read in degrees. A height below 1 counts as 1, so a zero-height window
        // does not divide by zero.
        double vfov = Math.toRadians(mc.options.fov().get());
        double aspect = (double) mc.getWindow().getWidth()
                / Math.max(1, mc.getWindow().getHeight());
        // Turns the vertical half-angle into a horizontal one; an aspect under 1 is treated as 1.
        // For example, 70 degrees at 16:9 gives atan(0.700 × 1.778) ≈ 51.2 degrees, plus 15 gives
        // 66.2, so the cosine is about 0.40.
        double hfov = Math.atan(Math.tan(vfov / 2.0) * Math.max(1.0, aspect));
        hfov += Math.toRadians(CONE_MARGIN_DEG);
        return Math.cos(Math.min(Math.toRadians(85.0), hfov));
    }

    /** Level of detail by distance: 0 near, 2 far. */
    private static int lod(double distance) {
        // Under 20 blocks gives 0, under 34 gives 1, otherwise 2.
        return distance < 20.0 ? 0 : distance < 34.0 ? 1 : 2;
    }

    /** Disc segment count per LOD — near keeps the clean shape, far thins the lobes. */
    static int discSegments(int lod) {
        // 7, 5 or 4 segments for LOD 0, 1 or 2; softDisc raises anything under 3 to 3.
        return lod == 0 ? 7 : lod == 1 ? 5 : 4;
    }

    /** One tree's flow: strands twisting up the trunk. */
    private static void drawFlow(VertexConsumer consumer, PoseStack pose,
                                 Vec3 cam, Quaternionf view, TreeScan.Tree tree,
                                 Lore lore, boolean elder, double phase,
                                 double dist, float fade, int lod, boolean far,
                                 ClientLevel level) {
        // Draws a tree's strands twisting up the trunk. Near the camera, TreeTubes tubes take over
        // from the flat ribbons, cross-fading by the weight from TreeTubes.weight. All geometry
        // here is relative to the trunk base, pushed below.
        double cx = tree.cx(), cz = tree.cz();
        double girth = tree.girth();
        double yBase = tree.minY();
        // The top is one block above the highest log, so the strands cover its full height.
        double yTop = tree.maxY() + 1.0;
        double height = Math.max(1.0, yTop - yBase);
        double sway = Math.sin(phase * WIND_SPEED) * WIND_LEAN;
        // Strands circle 0.28 blocks outside the trunk's girth.
        double ringR = girth + 0.28;
        // One hash per column gives each tree a packet offset of 0 to about 62.5 and a speed
        // factor of 0.78 to 1.22, so neighbours do not pulse in step.
        int h = Math.abs(Double.hashCode(cx * 31.0 + cz));
        float offset = (h & 0xFF) * 0.245F;
        float speed = 0.78F + ((h >> 8) & 0xFF) / 255.0F * 0.44F;
        int lr = (int) (lore.r() * 255), lg = (int) (lore.g() * 255),
                lb = (int) (lore.b() * 255);
        // The elder's strands are 40% brighter and it has a third strand.
        float boost = elder ? 1.4F : 1.0F;

        pose.pushPose();
        // Everything up to the pop is placed relative to the trunk base.
        pose.translate(cx - cam.x, yBase - cam.y, cz - cam.z);
        Matrix4f m = pose.last().pose();

        /* Sample count: fixed for far trees, scaled by height and distance otherwise. */
        int samples = far ? FAR_SAMPLES : Math.max(6,
                (int) (height * SAMPLES_PER_BLOCK
                        * (dist < 12.0 ? 1.0 : dist < 24.0 ? 0.6 : 0.35)));
        // For non-far trees, samples is the height times 5 times a distance factor of 1.0, 0.6 or
        // 0.35, at least 6; a 10-block tree at 15 blocks gets 30.
        double width = Math.max(STRAND_WIDTH, dist * STRAND_PX_FLOOR);
        // Height per sample; samples + 1 points give samples segments.
        double step = height / samples;
        int strands = elder ? 3 : 2;
        /* Camera distance from the trunk's column, which blends in the near tubes. */
        double dx = cam.x - cx, dz = cam.z - cz;
        // Vertical gap from the camera to the trunk's span, zero when the camera is level with it;
        // with the horizontal offset it gives the distance to the trunk surface, floored at zero.
        double dy = cam.y < yBase ? yBase - cam.y
                : cam.y > yTop ? cam.y - yTop : 0.0;
        double reach = Math.max(0.0, Math.sqrt(dx * dx + dz * dz + dy * dy) - girth);
        // Far trees never get tubes; the day value is only sampled when tubes will be drawn.
        float near = far ? 0.0F : TreeTubes.weight(reach);
        float day = near > 0.01F
                ? TreeTubes.dayAt(level, cx + girth + 0.9, yBase + height * 0.55, cz) : 0.0F;
        int tubeSamples = TreeTubes.samples(height, reach);
        for (int s = 0; s < strands; s++) {
            // Strands start evenly spaced round the trunk: half a turn apart for two, a third of a
            // turn for three, all turned by the tree's offset.
            double base = s * (Math.PI * 2.0 / strands) + offset;
            if (near > 0.01F)
                TreeTubes.strand(consumer, m, cam.x - cx, cam.y - yBase, cam.z - cz, base,
                        ringR, sway, height, tubeSamples, phase, offset * 0.37F + s * 0.5F,
                        speed, reach, lore.r(), lore.g(), lore.b(),
                        fade * boost * near, day, elder);
            // At full tube weight the ribbons would be hidden, so they are skipped.
            if (near >= 0.99f) continue;
            double pX = 0, pY = 0, pZ = 0;
            int pAlpha = 0;
            // Ribbons fade by the remaining weight, so tubes and ribbons cross-fade.
            float fadeBlend = 1.0f - near;
            // Each point joins to the previous one; k = 0 only seeds pX, pY, pZ and pAlpha.
            for (int k = 0; k <= samples; k++) {
                double y = k * step;
                double t = base + y * TWIST_PER_BLOCK;
                // Lean grows with the square of the height fraction, so the base stays put and the
                // top moves by the full sway, with z moving 0.6 as far as x.
                double lean = sway * (y / height) * (y / height);
                double px = Math.cos(t) * ringR + lean;
                double pz = Math.sin(t) * ringR + lean * 0.6;
                // Alpha is capped at 255, since boost can push it past the byte range.
                int alpha = (int) Math.min(255F,
                        strandAlpha(y, height, phase, offset + s * 0.5F, speed)
                                * fade * boost * fadeBlend);
                if (k > 0) {
                    ribbonSegment(consumer, m, cam, cx, yBase, cz,
                            pX, pY, pZ, pAlpha, px, y, pz, alpha,
                            lr, lg, lb, width);
                }
                pX = px; pY = y; pZ = pz; pAlpha = alpha;
            }
        }
        // Ground sparks are added for marked trees only, still inside the trunk-base pose.
        if (!far) drawGroundFeed(consumer, pose, view, girth, phase, h, speed, fade, lore, elder, lod);
        pose.popPose();
    }

    /** Draws one strand segment as a camera-facing ribbon with a bright
     *  centre line and transparent edges. */
    private static void ribbonSegment(VertexConsumer consumer, Matrix4f m,
                                      Vec3 cam, double cx, double yBase, double cz,
                                      double aX, double aY, double aZ, int aAlpha,
                                      double bX, double bY, double bZ, int bAlpha,
                                      int r, int g, int b, double width) {
        // A segment invisible at both ends is skipped.
        if (aAlpha <= 1 && bAlpha <= 1) return;
        double dx = bX - aX, dy = bY - aY, dz = bZ - aZ;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 1e-6) return;
        // Unit tangent of the segment; a near-zero length was rejected above.
        double tx = dx / len, ty = dy / len, tz = dz / len;
        // Segment midpoint in world space
        double midX = cx + (aX + bX) * 0.5;
        double midY = yBase + (aY + bY) * 0.5;
        double midZ = cz + (aZ + bZ) * 0.5;
        // Vector from ribbon to camera
        double ux = cam.x - midX, uy = cam.y - midY, uz = cam.z - midZ;
        double ul = Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1e-6) return;
        ux /= ul; uy /= ul; uz /= ul;
        // Side axis: tangent × view direction
        double sx = ty * uz - tz * uy;
        double sy = tz * ux - tx * uz;
        double sz = tx * uy - ty * ux;
        double slen = Math.sqrt(sx * sx + sy * sy + sz * sz);
        if (slen < 1e-6) return;
        // Scaling by width / 2 / slen makes wx, wy and wz a half-width vector of unit direction.
        double hw = (width * 0.5) / slen;
        double wx = sx * hw, wy = sy * hw, wz = sz * hw;
        // Left wing
        RenderVerts.flowVertex(consumer, m, aX - wx, aY - wy, aZ - wz, r, g, b, 0);
        RenderVerts.flowVertex(consumer, m, aX, aY, aZ, r, g, b, aAlpha);
        RenderVerts.flowVertex(consumer, m, bX, bY, bZ, r, g, b, bAlpha);
        RenderVerts.flowVertex(consumer, m, bX - wx, bY - wy, bZ - wz, r, g, b, 0);
        // Right wing
        RenderVerts.flowVertex(consumer, m, aX, aY, aZ, r, g, b, aAlpha);
        RenderVerts.flowVertex(consumer, m, aX + wx, aY + wy, aZ + wz, r, g, b, 0);
        RenderVerts.flowVertex(consumer, m, bX + wx, bY + wy, bZ + wz, r, g, b, 0);
        RenderVerts.flowVertex(consumer, m, bX, bY, bZ, r, g, b, bAlpha);
    }

    /** Current along one strand: a train of bright packets rising up the
     *  strand, faded out near both ends. */
    private static float strandAlpha(double y, double height, double phase,
                                     float offset, float speed) {
        // Packets fall every PACKET_SPACING blocks and rise at 0.085 × speed blocks per tick,
        // because the phase term is subtracted from y / spacing.
        float train = (float) (0.5 + 0.5 * Math.sin((y / PACKET_SPACING - phase
                * FLOW_SPEED * speed / PACKET_SPACING + offset) * Math.PI * 2));
        // The fourth power sharpens the crests: alpha stays near 46 between packets and peaks at
        // 246.
        float base = 46.0F + 200.0F * (train * train * train * train);
        // Alpha ramps up over the first and last 0.7 blocks of the strand; at y = 0.35 the factor
        // is 0.5.
        float fadeOut = Math.max(0.0F, (float) Math.min(1.0, Math.min(y, height - y) / 0.7));
        return base * fadeOut;
    }

    /** Sparks rising around the trunk base. */
    private static void drawGroundFeed(VertexConsumer consumer, PoseStack pose,
                                       Quaternionf view, double girth, double phase,
                                       int h, float speed, float fade, Lore lore, boolean elder, int lod) {
        // Sparks rise from a ring just outside the trunk; the pose is still at the trunk base from
        // drawFlow.
        int discs = elder ? 12 : 7;
        int segs = discSegments(lod);
        for (int i = 0; i < discs; i++) {
            // Each spark reads 8 bits of the tree hash for its position and tint, with shifts
            // cycling over 0, 3, 6, 9 and 2, 7, 12.
            float roll = (h >> (i % 4) * 3 & 0xFF) / 255F;
            float tint = (h >> (i % 3) * 5 + 2 & 0xFF) / 255F;
            // rise loops from 0 to 1, with sparks staggered by i / discs so they do not rise
            // together.
            double rise = (phase * 0.011 * speed + roll + i / (double) discs) % 1.0;
            // Steps of about 2.399 radians, the golden angle, spread the sparks evenly round the
            // trunk.
            double ang = roll * Math.PI * 2 + i * 2.399;
            double rad = girth + 0.15 + roll * 0.55;
            double x = Math.cos(ang) * rad;
            double z = Math.sin(ang) * rad;
            double y = rise * 2.6;
            // Brightness follows sin(rise × π), peaking at 150 halfway up and zero at both ends;
            // sparks under 4 are skipped.
            float shimmer = (float) (Math.sin(rise * Math.PI) * 150) * fade;
            if (shimmer < 4.0F) continue;
            int r = (int) (Mth.lerp(tint, lore.r(), MOTE_WARM_R) * 255);
            int g = (int) (Mth.lerp(tint, lore.g(), MOTE_WARM_G) * 255);
            int b = (int) (Mth.lerp(tint, lore.b(), MOTE_WARM_B) * 255);
            // Sparks shrink from 0.1 to 0.055 blocks as they rise, over a 2.6-block climb.
            double size = 0.055 + 0.045 * (1.0 - rise);
            pose.pushPose();
            pose.translate(x, y, z);
            pose.rotate(view);
            softDisc(consumer, pose.last().pose(), size, r, g, b, (int) shimmer, segs);
            pose.popPose();
        }
    }

    /** Motes drifting around the tree. */
    private static void drawAmbient(VertexConsumer consumer, PoseStack pose,
                                    Vec3 cam, Quaternionf view, TreeScan.Tree tree,
                                    Lore lore, boolean elder, double phase, double range, int lod) {
        // A differently weighted hash, so motes do not line up with the strand offsets.
        int h = Math.abs(Double.hashCode(tree.cx() * 17.0 - tree.cz()));
        double yBase = tree.minY();
        double height = Math.max(1.0, tree.maxY() + 1.0 - tree.minY());
        int count = elder ? AMBIENT_PER_TREE * 2 : AMBIENT_PER_TREE;
        int segs = discSegments(lod);

        for (int i = 0; i < count; i++) {
            // u and v are 8-bit slices of the hash at shifts that vary with i; u sets the angle
            // and the blend to warm colour, v the distance, height and size.
            float u = (h >> (i * 7 % 20) & 0xFF) / 255F;
            float v = (h >> (i * 5 % 17 + 3) & 0xFF) / 255F;
            // drift slowly circles each mote round the tree, faster for larger v.
            double drift = phase * 0.0016 * (0.5 + v);
            double ang = u * Math.PI * 2 + i * 2.399 + drift;
            double dist = 1.4 + v * AMBIENT_RANGE;
            double cx = tree.cx() + Math.cos(ang) * dist;
            double cz = tree.cz() + Math.sin(ang) * dist;
            // Motes sit between 25% and 80% of the tree's height and bob by up to 0.9 blocks.
            double cy = yBase + height * (0.25 + v * 0.55)
                    + Math.sin(phase * 0.01 * (0.6 + u) + v * 6.283) * 0.9;
            double dx = cx - cam.x, dy = cy - cam.y, dz = cz - cam.z;
            double off = dx * dx + dy * dy + dz * dz;
            // Motes beyond the cull range are skipped using the squared distance; the root is only
            // taken for kept motes.
            if (off > range * range) continue;
            off = Math.sqrt(off);
            // The extra side sway grows as the camera nears, 0.6 blocks at the camera and none at
            // the range edge.
            cx += Math.sin(phase * 0.007 + u * 6.283)
                    * (Math.max(0.0, 1.0 - off / range) * 0.6);

            // Brightness swings between 100 and 200, scaled by the fade over the last six blocks
            // of the range.
            float shimmer = (100F + 100F * (float) Math.abs(Math.sin(phase * 0.008 + v * 6.283)))
                    * edgeFade(off, range);
            if (shimmer < 3.0F) continue;
            int r = (int) (Mth.lerp(u, lore.r(), MOTE_WARM_R) * 255);
            int g = (int) (Mth.lerp(u, lore.g(), MOTE_WARM_G) * 255);
            int b = (int) (Mth.lerp(u, lore.b(), MOTE_WARM_B) * 255);
            pose.pushPose();
            pose.translate(cx - cam.x, cy - cam.y, cz - cam.z);
            pose.rotate(view);
            softDisc(consumer, pose.last().pose(), 0.095 + v * 0.06, r, g, b, (int) shimmer, segs);
            pose.popPose();
        }
    }

    /** Soft pools of light in the tree's crown. */
    private static void drawCanopy(VertexConsumer consumer, PoseStack pose,
                                   Vec3 cam, Quaternionf view, TreeScan.Tree tree,
                                   Lore lore, boolean elder, double phase, float fade, int lod) {
        // Without a crown found by probe there are no pools; fallback lore always has one.
        if (!lore.canopy()) return;
        int h = Math.abs(Double.hashCode(tree.cx() * 7.0 + tree.cz() * 13.0));
        // The elder gets twice as many pools, each 50% brighter.
        int pools = elder ? CANOPY_POOLS * 2 : CANOPY_POOLS;
        int segs = discSegments(lod);
        float eb = elder ? 1.5F : 1.0F;
        for (int i = 0; i < pools; i++) {
            float u = (h >> (i * 6 % 22) & 0xFF) / 255F;
            float v = (h >> (i * 4 % 19 + 5) & 0xFF) / 255F;
            double ang = u * Math.PI * 2 + i * 2.399;
            // Pools lie between 35% and 100% of the crown reach from the trunk.
            double rad = lore.canopyR() * (0.35 + v * 0.65);
            double x = tree.cx() + Math.cos(ang) * rad;
            double z = tree.cz() + Math.sin(ang) * rad;
            // Pools span from 1.6 blocks under to 1.4 blocks over the crown height.
            double y = lore.canopyY() - 1.6 + u * 3.0;
            // Pulse runs from 13 to 47 before the fade and elder boost; pools under 2 are skipped.
            float pulse = (float) (13 + 34 * (0.5 + 0.5
                    * Math.sin(phase * 0.017 + v * 6.283))) * fade * eb;
            if (pulse < 2.0F) continue;
            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.rotate(view);
            // Pools are broad, 0.55 to 1.1 blocks, and use the tree tint with no warm blend.
            softDisc(consumer, pose.last().pose(), 0.55 + v * 0.55,
                    (int) (lore.r() * 255), (int) (lore.g() * 255),
                    (int) (lore.b() * 255), (int) pulse, segs);
            pose.popPose();
        }
    }

    /** Billboard disc with radial-gradient alpha: full core → fainter mid
     *  ring → transparent edge, built in geometry. */
    static void softDisc(VertexConsumer consumer, Matrix4f m, double size,
                         int r, int g, int b, int alpha, int segments) {
        // Same colour for core and edge.
        softDisc(consumer, m, size, r, g, b, alpha, r, g, b, segments);
    }

    /**
     * Draws a flat disc in the matrix's XY plane. The caller has already rotated it to face the
     * camera.
     */
    static void softDisc(VertexConsumer consumer, Matrix4f m, double size,
                         int edgeR, int edgeG, int edgeB, int alpha,
                         int coreR, int coreG, int coreB, int segments) {
        // At least 3 segments, so a disc never collapses to a line.
        int segs = Math.max(3, segments);
        // The core ring sits at 45% of the radius and has 55% of the centre alpha; an alpha of 200
        // gives 110 there and 0 at the rim.
        double coreSize = size * 0.45;
        int coreAlpha = (int) (alpha * 0.55F);
        for (int i = 0; i < segs; i++) {
            double ang0 = Math.PI * 2 * i / segs;
            double ang1 = Math.PI * 2 * (i + 1) / segs;
            double c0 = Math.cos(ang0), s0 = Math.sin(ang0);
            double c1 = Math.cos(ang1), s1 = Math.sin(ang1);

            // Each segment has eight vertices: the centre, two core points, the centre again, then
            // core, rim, rim and core. Taken four at a time, the first four form the core wedge
            // and the last four the band out to the rim.
            RenderVerts.flowVertex(consumer, m, 0, 0, 0, coreR, coreG, coreB, alpha);
            RenderVerts.flowVertex(consumer, m, c0 * coreSize, s0 * coreSize, 0, edgeR, edgeG, edgeB, coreAlpha);
            RenderVerts.flowVertex(consumer, m, c1 * coreSize, s1 * coreSize, 0, edgeR, edgeG, edgeB, coreAlpha);

            RenderVerts.flowVertex(consumer, m, 0, 0, 0, coreR, coreG, coreB, alpha);
            RenderVerts.flowVertex(consumer, m, c0 * coreSize, s0 * coreSize, 0, edgeR, edgeG, edgeB, coreAlpha);
            RenderVerts.flowVertex(consumer, m, c0 * size, s0 * size, 0, edgeR, edgeG, edgeB, 0);
            RenderVerts.flowVertex(consumer, m, c1 * size, s1 * size, 0, edgeR, edgeG, edgeB, 0);
            RenderVerts.flowVertex(consumer, m, c1 * coreSize, s1 * coreSize, 0, edgeR, edgeG, edgeB, coreAlpha);
        }
    }

    /** A ring on the ground around the elder with a bright arc travelling
     *  round it. Ground heights are cached for the current elder once all
     *  its columns are loaded. */
    private static void drawElderRing(VertexConsumer consumer, PoseStack pose, Vec3 cam,
                                      ClientLevel level, TreeScan.Tree tree, Lore lore,
                                      long key, double phase, float fade) {
        // The ring lies 2.3 blocks outside the trunk's girth.
        double radius = tree.girth() + 2.3;
        // Cached heights are reused only for the elder they were measured for.
        double[] heights = ringY != null && ringKey == key ? ringY : null;
        if (heights == null) {
            heights = new double[ELDER_RING_STEPS];
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            // Each sample scans eight blocks down from three above the tree base, stopping above
            // the level's minimum Y.
            int start = tree.minY() + 3;
            boolean probed = true;
            for (int i = 0; i < ELDER_RING_STEPS; i++) {
                double a = Math.PI * 2 * i / ELDER_RING_STEPS;
                int x = Mth.floor(tree.cx() + Math.cos(a) * radius);
                int z = Mth.floor(tree.cz() + Math.sin(a) * radius);
                // Defaults to the tree base when no ground is found or the chunk is missing.
                double got = tree.minY() + ROOT_LIFT;
                // An unloaded column means the heights are used this frame but not cached, so the
                // next frame measures again.
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    probed = false;
                } else for (int y = start; y >= start - 7 && y > level.getMinY(); y--) {
                    BlockState state = level.getBlockState(at.set(x, y, z));
                    // Blocks that do not block motion, and leaves, are passed over, so the ring
                    // rests on solid ground.
                    if (!BlocksMotion.of(state) || state.is(BlockTags.LEAVES)) continue;
                    got = y + 1 + ROOT_LIFT;
                    break;
                }
                heights[i] = got;
            }
            if (probed) {
                ringY = heights;
                ringKey = key;
            }
        }
        Matrix4f m = pose.last().pose();
        int r = (int) (lore.r() * 255), g = (int) (lore.g() * 255),
                b = (int) (lore.b() * 255);
        // head marks where the bright arc is on the ring, from 0 to 1; it goes round once every 50
        // ticks.
        double head = phase * 0.020 % 1.0;
        for (int i = 0; i < ELDER_RING_STEPS; i++) {
            // Wraps the last sample to the first, closing the ring.
            int n = (i + 1) % ELDER_RING_STEPS;
            double a0 = Math.PI * 2 * i / ELDER_RING_STEPS;
            double a1 = Math.PI * 2 * n / ELDER_RING_STEPS;
            double x0 = tree.cx() + Math.cos(a0) * radius, z0 = tree.cz() + Math.sin(a0) * radius;
            double x1 = tree.cx() + Math.cos(a1) * radius, z1 = tree.cz() + Math.sin(a1) * radius;
            int aIn = (int) (ringAlpha(i / (double) ELDER_RING_STEPS, head) * fade);
            int aOut = (int) (ringAlpha(n / (double) ELDER_RING_STEPS, head) * fade);
            if (aIn <= 1 && aOut <= 1) continue;
            // The width offsets point outward from the centre, 0.15 blocks each side, so the
            // ribbon lies flat across the ring.
            double wx = Math.cos(a0) * 0.15, wz = Math.sin(a0) * 0.15;
            double wx2 = Math.cos(a1) * 0.15, wz2 = Math.sin(a1) * 0.15;
            // The pose here is not translated, so positions are made relative to the camera by
            // hand.
            double negX = -cam.x, negY = -cam.y, negZ = -cam.z;
            double y0 = heights[i] + negY;
            double y1 = heights[n] + negY;
            // Same two-quad layout as ribbonSegment: the centre line carries the alpha and the
            // outer edges are transparent.
            RenderVerts.flowVertex(consumer, m, x0 - wx + negX, y0, z0 - wz + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x0 + negX, y0, z0 + negZ, r, g, b, aIn);
            RenderVerts.flowVertex(consumer, m, x1 + negX, y1, z1 + negZ, r, g, b, aOut);
            RenderVerts.flowVertex(consumer, m, x1 - wx2 + negX, y1, z1 - wz2 + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x0 + negX, y0, z0 + negZ, r, g, b, aIn);
            RenderVerts.flowVertex(consumer, m, x0 + wx + negX, y0, z0 + wz + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x1 + wx2 + negX, y1, z1 + wz2 + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x1 + negX, y1, z1 + negZ, r, g, b, aOut);
        }
    }

    /** A slow circular travelling wave round the ground ring: a moving
     *  bright arc over a faint rest-light (triangular bump, wrapped). */
    private static float ringAlpha(double u, double head) {
        // Distance round the ring with wrap-around, so head 0.95 and u 0.1 are 0.15 apart, not
        // 0.85.
        double d = Math.abs(u - head);
        d = Math.min(d, 1.0 - d);
        // The arc reaches 0.16 of the ring to each side of the head; at distance 0.15 the bump is
        // 0.0625, giving an alpha of about 40.7.
        float bump = (float) Math.max(0.0, 1.0 - d / 0.16);
        // The rest of the ring stays at 40 and the head peaks at 210.
        return 40.0F + 170.0F * (bump * bump);
    }

    /** Warm sparks rising from the elder's crown. */
    private static void drawEmbers(VertexConsumer consumer, PoseStack pose, Vec3 cam,
                                   Quaternionf view, TreeScan.Tree tree, Lore lore,
                                   double phase, float fade, int lod) {
        // Embers rise from one block under the crown top, up 9 blocks per cycle, which lasts about
        // 182 ticks.
        int h = Math.abs(Double.hashCode(tree.cx() * 3.0 - tree.cz() * 5.0));
        double top = tree.maxY() + 1.0;
        int segs = discSegments(lod);
        for (int i = 0; i < ELDER_EMBERS; i++) {
            float u = (h >> (i * 3 % 24) & 0xFF) / 255F;
            float v = (h >> (i * 5 % 21 + 2) & 0xFF) / 255F;
            // Like the ground sparks, the embers are staggered by i / count so they are spread out
            // over the cycle.
            double rise = (phase * 0.0055 + u + i / (double) ELDER_EMBERS) % 1.0;
            double y = top - 1.0 + rise * ELDER_EMBER_RISE;
            // The column widens as embers rise, by half the crown reach plus 1.2 blocks at the
            // top.
            double spread = 0.5 + rise * (lore.canopyR() * 0.5 + 1.2);
            // The rise term twists each ember's angle as it climbs, so the column spirals.
            double ang = u * Math.PI * 2 + i * 2.399 + rise * 1.6;
            double x = tree.cx() + Math.cos(ang) * spread;
            double z = tree.cz() + Math.sin(ang) * spread;
            // Brightness peaks at 175 halfway up; embers under 3 are skipped.
            float shimmer = (float) (Math.sin(rise * Math.PI) * 175) * fade;
            if (shimmer < 3.0F) continue;
            int r = (int) (Mth.lerp(v, lore.r(), MOTE_WARM_R) * 255);
            int g = (int) (Mth.lerp(v, lore.g(), MOTE_WARM_G) * 255);
            int b = (int) (Mth.lerp(v, lore.b(), MOTE_WARM_B) * 255);
            pose.pushPose();
            pose.translate(x - cam.x, y - cam.y, z - cam.z);
            pose.rotate(view);
            // Embers shrink as they rise, from up to 0.13 blocks down to 0.075.
            softDisc(consumer, pose.last().pose(), 0.075 + v * 0.055 * (1.0 - rise),
                    r, g, b, (int) shimmer, segs);
            pose.popPose();
        }
    }

    /** Ground veins linking each tree to its nearest neighbours. Verdicts
     *  per tree pair (vein or none) are cached; new carves are limited
     *  per frame. */
    private static void drawRoots(VertexConsumer consumer, PoseStack pose, Vec3 cam,
                                  ClientLevel level, List<TreeScan.Tree> trees,
                                  long elderKey, boolean elderSeen, double phase, double cullRange) {
        // With fewer than two trees there is nothing to link.
        if (trees.size() < 2) return;
        Matrix4f m = pose.last().pose();
        // seen stops a pair from being handled twice in one frame when both trees pick each other.
        Set<Pair> seen = new HashSet<>();
        for (int i = 0; i < trees.size(); i++) {
            TreeScan.Tree tree = trees.get(i);
            // The elder tries for ELDER_ROOT_LINKS neighbours; other trees try for
            // ROOT_LINKS_PER_TREE.
            int links = elderSeen && treeKey(tree) == elderKey
                    ? ELDER_ROOT_LINKS : ROOT_LINKS_PER_TREE;
            // Pick the nearest not yet linked neighbours within range.
            int linked = 0;
            // pick holds the neighbours already chosen for this tree, so each search pass skips
            // them.
            int[] pick = new int[links];
            Arrays.fill(pick, -1);
            // Each pass scans every tree for the nearest one within ROOT_RANGE that is not yet
            // picked; ties keep the earlier index.
            while (linked < links) {
                int best = -1;
                double bd = Double.MAX_VALUE;
                for (int j = 0; j < trees.size(); j++) {
                    if (j == i) continue;
                    boolean taken = false;
                    for (int a = 0; a < linked; a++) if (pick[a] == j) taken = true;
                    if (taken) continue;
                    TreeScan.Tree other = trees.get(j);
                    double d = Math.hypot(tree.cx() - other.cx(), tree.cz() - other.cz());
                    if (d > ROOT_RANGE || d >= bd) continue;
                    bd = d;
                    best = j;
                }
                // No tree left in range ends the search for this tree early.
                if (best < 0) break;
                pick[linked++] = best;
                TreeScan.Tree other = trees.get(best);
                long a = treeKey(tree), b = treeKey(other);
                // Pairs are ordered low key first, so the same two trees always map to one cache
                // entry.
                Pair pair = a <= b ? new Pair(a, b) : new Pair(b, a);
                // A pair already handled this frame still counts as one of this tree's links.
                if (!seen.add(pair)) continue;
                Vein vein = VEINS.get(pair);
                if (vein == null) {
                    // With the carve budget spent, the pair is still marked seen and is tried
                    // again on a later frame.
                    if (veinBudget <= 0) continue;
                    // Carving always runs from the lower-key tree, so the cached curve does not
                    // depend on which tree found the pair.
                    vein = a <= b ? carve(level, tree, other) : carve(level, other, tree);
                    if (vein == null) continue; // chunks missing: judged next time
                    veinBudget--;
                    VEINS.put(pair, vein);
                }
                if (vein.xs() == null) continue; // no path: cached as such
                // Lore may not be cached yet; drawVein then uses the default log tint for that
                // end.
                Lore la = LORE.get(a), lb = LORE.get(b);
                drawVein(consumer, m, cam, vein, la, lb, phase, cullRange);
            }
        }
    }

    /** Walks the straight line and judges the ground beneath it. */
    private static Vein carve(ClientLevel level, TreeScan.Tree a, TreeScan.Tree b) {
        // Samples nine evenly spaced points from tree a to tree b and sets each on the ground.
        // Returns null when a chunk is unloaded, so the pair is judged again later, and NO_VEIN
        // when there is no ground or the slope is too steep, which is cached.
        double[] xs = new double[ROOT_SAMPLES + 1];
        double[] ys = new double[ROOT_SAMPLES + 1];
        double[] zs = new double[ROOT_SAMPLES + 1];
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The scan starts two blocks above the higher of the two tree bases and goes down nine
        // blocks.
        int start = Math.max(a.minY(), b.minY()) + 2;
        for (int n = 0; n <= ROOT_SAMPLES; n++) {
            double f = n / (double) ROOT_SAMPLES;
            double sx = Mth.lerp(f, a.cx(), b.cx());
            double sz = Mth.lerp(f, a.cz(), b.cz());
            int x = Mth.floor(sx), z = Mth.floor(sz);
            if (!level.hasChunk(x >> 4, z >> 4)) return null;
            int y = Integer.MIN_VALUE;
            for (int dy = start; dy >= start - 8 && dy > level.getMinY(); dy--) {
                BlockState state = level.getBlockState(at.set(x, dy, z));
                // Passes over blocks that do not block motion, and leaves, so veins follow solid
                // ground.
                if (!BlocksMotion.of(state) || state.is(BlockTags.LEAVES)) continue;
                y = dy;
                break;
            }
            if (y == Integer.MIN_VALUE) return NO_VEIN; // no ground within reach
            // Too steep a step between samples.
            if (n > 0 && Math.abs(y + 1 + ROOT_LIFT - ys[n - 1]) > ROOT_MAX_STEP)
                return NO_VEIN;
            xs[n] = sx; zs[n] = sz; ys[n] = y + 1 + ROOT_LIFT;
        }
        return new Vein(xs, ys, zs);
    }

    /**
     * Draws a carved vein as flat ground ribbons, one per segment. The colour is the average of
     * both trees' tints, and packets from veinAlpha run along it.
     */
    private static void drawVein(VertexConsumer consumer, Matrix4f m, Vec3 cam, Vein vein,
                                 Lore la, Lore lb, double phase, double cullRange) {
        // Eight segments for the nine samples that carve makes.
        int segs = vein.xs().length - 1;
        int r = (int) (((la != null ? la.r() : LOG_R) + (lb != null ? lb.r() : LOG_R)) * 0.5F * 255);
        int g = (int) (((la != null ? la.g() : LOG_G) + (lb != null ? lb.g() : LOG_G)) * 0.5F * 255);
        int b = (int) (((la != null ? la.b() : LOG_B) + (lb != null ? lb.b() : LOG_B)) * 0.5F * 255);
        for (int i = 0; i < segs; i++) {
            double x0 = vein.xs()[i], y0 = vein.ys()[i], z0 = vein.zs()[i];
            double x1 = vein.xs()[i + 1], y1 = vein.ys()[i + 1], z1 = vein.zs()[i + 1];
            // Each segment fades by its midpoint's distance, so a long vein fades out gradually at
            // the range edge.
            float fade = edgeFade(Math.sqrt(cam.distanceToSqr(
                    (x0 + x1) * 0.5, (y0 + y1) * 0.5, (z0 + z1) * 0.5)), cullRange);
            if (fade <= 0.01F) continue;
            // Horizontal normal to the segment, so the ribbon lies flat whatever the slope. A zero
            // length, when two samples share x and z, skips the segment.
            double nx = -(z1 - z0), nz = x1 - x0;
            double len = Math.sqrt(nx * nx + nz * nz);
            if (len < 1e-6) continue;
            nx /= len; nz /= len;
            int aIn = (int) (veinAlpha(i / (double) segs, phase) * fade);
            int aOut = (int) (veinAlpha((i + 1) / (double) segs, phase) * fade);
            if (aIn <= 1 && aOut <= 1) continue;
            // Same two-quad layout as the ring, with alpha along the centre line and transparent
            // sides.
            double wx = nx * ROOT_WIDTH * 0.5, wz = nz * ROOT_WIDTH * 0.5;
            double negX = -cam.x, negY = -cam.y, negZ = -cam.z;
            RenderVerts.flowVertex(consumer, m, x0 - wx + negX, y0 + negY, z0 - wz + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x0 + negX, y0 + negY, z0 + negZ, r, g, b, aIn);
            RenderVerts.flowVertex(consumer, m, x1 + negX, y1 + negY, z1 + negZ, r, g, b, aOut);
            RenderVerts.flowVertex(consumer, m, x1 - wx + negX, y1 + negY, z1 - wz + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x0 + negX, y0 + negY, z0 + negZ, r, g, b, aIn);
            RenderVerts.flowVertex(consumer, m, x0 + wx + negX, y0 + negY, z0 + wz + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x1 + wx + negX, y1 + negY, z1 + wz + negZ, r, g, b, 0);
            RenderVerts.flowVertex(consumer, m, x1 + negX, y1 + negY, z1 + negZ, r, g, b, aOut);
        }
    }

    /** Packets coursing from trunk to trunk along the ground. */
    private static float veinAlpha(double f, double phase) {
        // The vein holds 1.5 packet cycles at once; they move from the lower-key tree toward the
        // other, crossing in about 150 ticks.
        float flow = (float) (0.5 + 0.5
                * Math.sin((f * 1.5 - phase * 0.01) * Math.PI * 2));
        // Alpha sits near 24 between packets and peaks at 154.
        float base = 24.0F + 130.0F * (flow * flow * flow * flow);
        // Fades over the first and last 12% of the vein so it meets the trunks softly.
        float ends = Math.max(0.0F, (float) Math.min(1.0, Math.min(f, 1.0 - f) / 0.12));
        return base * ends;
    }

    /** Cached tree lore; probes are limited per frame and a fallback is
     *  returned meanwhile. */
    private static Lore lore(ClientLevel level, TreeScan.Tree tree, long key) {
        // A cache hit costs no probe.
        Lore lore = LORE.get(key);
        if (lore != null) return lore;
        // The fallback uses the default tint with a guessed crown two blocks past the girth, just
        // above the top log. It is never cached.
        Lore fallback = new Lore(LOG_R, LOG_G, LOG_B, true,
                tree.girth() + 2.0, tree.maxY() + 1.0);
        // Once this frame's budget is spent, uncached trees get the fallback until a later frame.
        if (loreBudget <= 0) return fallback; // probe budget spent
        loreBudget--;
        Lore probed = probe(level, tree);
        // A missing chunk gives the fallback without caching, so the probe runs again on a later
        // frame.
        if (probed == null) return fallback; // neighbour chunk missing
        LORE.put(key, probed);
        return probed;
    }

    /** Reads the species from the trunk and measures the crown's reach from
     *  leaves around the top; null if a chunk is missing. */
    private static Lore probe(ClientLevel level, TreeScan.Tree tree) {
        // Reads the block at the base of the floored centre column and, when it is a log, takes
        // its tint from the registry path.
        int cx = Mth.floor(tree.cx()), cz = Mth.floor(tree.cz());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        if (!level.hasChunk(cx >> 4, cz >> 4)) return null;
        float[] tint = {LOG_R, LOG_G, LOG_B};
        BlockState trunk = level.getBlockState(at.set(cx, tree.minY(), cz));
        if (trunk.is(BlockTags.LOGS)) {
            tint = species(BuiltInRegistries.BLOCK.getKey(trunk.getBlock()).getPath());
        }
        double reach = 0.0;
        int crownY = tree.maxY();
        // For rings 1 to 4 blocks out, checks the four axis directions at crown height and two
        // blocks above. The largest ring with leaves sets the reach: leaves at 1, 2 and 3 but not
        // 4 give 3.5.
        for (int r = 1; r <= 4; r++) {
            boolean leafed = false;
            for (int dy = 0; dy <= 2 && !leafed; dy += 2) {
                for (int dir = 0; dir < 4; dir++) {
                    int dx = dir == 0 ? r : dir == 1 ? -r : 0;
                    int dz = dir == 2 ? r : dir == 3 ? -r : 0;
                    // Any unloaded column along the way aborts the whole probe with null.
                    if (!level.hasChunk((cx + dx) >> 4, (cz + dz) >> 4)) return null;
                    BlockState at2 = level.getBlockState(
                            at.set(cx + dx, crownY + dy, cz + dz));
                    if (at2.is(BlockTags.LEAVES)) { leafed = true; break; }
                }
            }
            // A later, wider ring overwrites the reach, so gaps in nearer rings do not matter.
            if (leafed) reach = r + 0.5;
        }
        // A crown counts only if some leaf was found; its height is set one block above the top
        // log.
        return new Lore(tint[0], tint[1], tint[2], reach > 0.0,
                reach, crownY + 1.0);
    }

    /** Tints by species name. */
    private static float[] species(String path) {
        // The first matching substring wins; paths matching none, such as plain oak, get the
        // default log tint.
        if (path.contains("crimson")) return new float[] {0.92F, 0.34F, 0.60F};
        if (path.contains("warped")) return new float[] {0.28F, 0.88F, 0.80F};
        if (path.contains("cherry")) return new float[] {0.97F, 0.63F, 0.80F};
        if (path.contains("dark_oak")) return new float[] {0.22F, 0.62F, 0.34F};
        if (path.contains("birch")) return new float[] {0.76F, 0.94F, 0.64F};
        if (path.contains("spruce")) return new float[] {0.26F, 0.68F, 0.58F};
        if (path.contains("jungle")) return new float[] {0.47F, 0.90F, 0.34F};
        if (path.contains("acacia")) return new float[] {0.88F, 0.78F, 0.32F};
        if (path.contains("mangrove")) return new float[] {0.32F, 0.80F, 0.66F};
        if (path.contains("bamboo")) return new float[] {0.74F, 0.92F, 0.42F};
        return new float[] {LOG_R, LOG_G, LOG_B};
    }

    /** Fades to zero over the last six blocks before the range. */
    private static float edgeFade(double off, double range) {
        // Returns 1 up to six blocks short of the range, then falls linearly to 0 at the range;
        // with range 48, a distance of 45 gives 0.5.
        return (float) Math.max(0.0, Math.min(1.0, (range - off) / 6.0));
    }

    private static String compact(float v) {
        return NumenText.compact(v);
    }
}
