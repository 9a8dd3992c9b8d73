package com.melvinia.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Cave atmospherics: pale motes that linger in air pockets enclosed by natural
 * rock, visible only at close range.
 *
 * <p>A mote is placed at air positions touching natural stone; the rock is its
 * backdrop. Candidates are cached, while visibility, brightness and footprint
 * are evaluated every frame.</p>
 */
public final class CaveShimmer {
    private CaveShimmer() {}

    /** A mote position with its colour taken from the adjacent rock wall. */
    public record Mote(double x, double y, double z, float r, float g, float b, int seed) {}

    /** Visibility distance and shortest visible distance. */
    private static final double RANGE = 15.0;
    private static final double MIN_DIST = 1.5;
    private static final double NEAR_FADE_LO = 2.0;
    private static final double NEAR_FADE_HI = 4.0;
    private static final int MAX_MOTES = 300;
    /** Collection refresh interval. */
    private static final int REFRESH_TICKS = 6;
    /** ... or refresh sooner after this much movement. */
    private static final double REFRESH_MOVE = 1.5;
    /** Maximum sky light around the eye for it to count as underground. */
    private static final int SKY_MAX = 4;
    /** Surface-safety margin: the highest MOTION_BLOCKING heightmap value at
     *  the centre and four offsets must sit at least this far above the eye. */
    private static final int DEPTH_MARGIN = 6;
    /** Hysteresis for "enclosed by rock": enter on ≥ ENTER, stay while ≥ LEAVE. */
    private static final float ROCK_ENTER = 0.45f;
    private static final float ROCK_LEAVE = 0.28f;
    /** Per-mote alpha range (of 255). */
    private static final float ALPHA_MIN = 16, ALPHA_MAX = 54;
    /** Radius range, picked per mote. */
    private static final double RADIUS_MIN = 0.035, RADIUS_MAX = 0.075;
    /** Distance-fade band at the far edge of RANGE. */
    private static final double FADE = 5.0;
    /** Density: only ~1 in N cells is examined. */
    private static final int SITE_ONE_IN = 16;

    /**
     * Cached because values() returns a new array each call.
     */
    private static final Direction[] FACES = Direction.values();
    private static List<Mote> cache = List.of();
    private static long cacheTick = Long.MIN_VALUE;
    private static Vec3 cacheAt = Vec3.ZERO;
    private static boolean inCave;
    private static float presence;
    private static long presenceTick = Long.MIN_VALUE;
    private static WeakReference<ClientLevel> lastWorld = new WeakReference<>(null);

    /**
     * Current candidate set — empty outside a cave. Rescans every REFRESH_TICKS
     * or after moving REFRESH_MOVE; presence fades in and out over time.
     */
    public static List<Mote> motes(ClientLevel level, Player player, long now) {
        // A new level resets all state. The weak reference keeps an unloaded level from being
        // retained.
        if (lastWorld.get() != level) {
            lastWorld = new WeakReference<>(level);
            cache = List.of();
            cacheTick = Long.MIN_VALUE;
            presenceTick = Long.MIN_VALUE;
            presence = 0;
            inCave = false;
        }
        Vec3 eye = player.position();
        if (cacheTick == Long.MIN_VALUE || now - cacheTick >= REFRESH_TICKS
                || eye.distanceToSqr(cacheAt) > REFRESH_MOVE * REFRESH_MOVE) {
            cacheTick = now;
            cacheAt = eye;
            cache = sample(level, player);
        }
        // The first call counts as one tick. The gap is clamped to 0..REFRESH_TICKS, so a stall or
        // clock jump cannot swing presence in one step. At 0.055 per tick, full fade-in takes
        // about 19 ticks; fade-out takes 10.
        long elapsed = presenceTick == Long.MIN_VALUE ? 1 : Mth.clamp(now - presenceTick, 0, REFRESH_TICKS);
        presenceTick = now;
        // Fade in while in a cave, fade out faster after leaving.
        presence = Mth.clamp(presence + elapsed * (inCave ? 0.055f : -0.10f), 0, 1);
        // Dropping the cache here forces a fresh scan once presence returns.
        if (presence <= 0.002f) {
            cache = List.of();
            return List.of();
        }
        return cache;
    }

    /** Walk a bounded box around the eye and keep deterministic pocket cells. */
    private static List<Mote> sample(ClientLevel level, Player player) {
        BlockPos eye = BlockPos.containing(player.getEyePosition());
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        int skyUnderEye = Integer.MAX_VALUE;
        int surface = Integer.MIN_VALUE;
        for (int[] offset : new int[][]{{0, 0}, {4, 0}, {-4, 0}, {0, 4}, {0, -4}}) {
            skyUnderEye = Math.min(skyUnderEye, level.getBrightness(LightLayer.SKY,
                probe.set(eye.getX() + offset[0], eye.getY(), eye.getZ() + offset[1])));
            surface = Math.max(surface, level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                eye.getX() + offset[0], eye.getZ() + offset[1]));
        }
        if (skyUnderEye > SKY_MAX || eye.getY() > surface - DEPTH_MARGIN) {
            inCave = false;
            // Returning the old set with inCave false lets presence decay gradually.
            return cache;
        }

        List<Mote> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int rock = 0;
        int empty = 0;
        int r = Mth.ceil(RANGE);
        int cx = eye.getX(), cy = eye.getY(), cz = eye.getZ();
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    double d2 = dx * dx + dy * dy + dz * dz;
                    if (d2 > RANGE * RANGE || d2 < MIN_DIST * MIN_DIST) continue; // outside the shell
                    int x = cx + dx, y = cy + dy, z = cz + dz;
                    int h = mix(x, y, z);
                    // Keeps only cells whose low four hash bits are zero, about 1 in 16. The hash
                    // depends only on coordinates, so every rescan keeps the same cells and motes
                    // do not jump around.
                    if ((h & 15) != 0) continue; // deterministic sparse thinning
                    // Unloaded columns are skipped and count as neither rock nor solid.
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    BlockState state = level.getBlockState(at.set(x, y, z));
                    if (!state.isAir()) {
                        if (isNaturalRock(state)) rock++;
                        empty++;
                        continue;
                    }
                    // Continues rather than breaks, so rock counting still covers the whole shell.
                    if (found.size() >= MAX_MOTES) continue;
                    BlockState wall = null;
                    // The first rocky face in Direction.values() order decides the colour.
                    for (Direction face : FACES) {
                        BlockState side = level.getBlockState(probe.set(x + face.getStepX(),
                            y + face.getStepY(), z + face.getStepZ()));
                        if (isNaturalRock(side)) { wall = side; break; }
                    }
                    if (wall == null) continue; // no natural rock touching this cell
                    float[] rgb = rock(BuiltInRegistries.BLOCK.getKey(wall.getBlock()).getPath());
                    // Three separate hash bytes place the mote inside its cell, 0.18 to 0.82 on
                    // each axis. For example, a byte of 255 gives 0.18 + 0.64 = 0.82.
                    found.add(new Mote(x + 0.18 + ((h >> 4) & 255) / 255.0 * 0.64,
                                       y + 0.18 + ((h >> 12) & 255) / 255.0 * 0.64,
                                       z + 0.18 + ((h >> 20) & 255) / 255.0 * 0.64,
                                       rgb[0], rgb[1], rgb[2], h));
                }
        // Share of non-air sampled cells that are natural rock. A shell with no solid cells counts
        // as zero.
        float load = empty == 0 ? 0 : rock / (float) empty;
        // Leaving needs a lower share than entering, so a borderline shell does not flip the state
        // every rescan.
        inCave = load >= (inCave ? ROCK_LEAVE : ROCK_ENTER);
        // Outside a cave the old set is kept, so motes fade out with presence instead of
        // vanishing.
        return inCave ? List.copyOf(found) : cache;
    }

    /** Does this block count as hemming a cavern in? */
    private static boolean isNaturalRock(BlockState state) {
        return state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.BASE_STONE_NETHER);
    }

    /** Map a rock id to a rim colour — specific families first, neutral default. */
    private static float[] rock(String path) {
        // The first substring match wins, so order decides ids that contain two family names.
        if (path.contains("deepslate")) return new float[]{0.52f, 0.6f, 0.8f};
        if (path.contains("tuff")) return new float[]{0.62f, 0.72f, 0.62f};
        if (path.contains("granite")) return new float[]{0.86f, 0.66f, 0.6f};
        if (path.contains("diorite")) return new float[]{0.88f, 0.89f, 0.94f};
        if (path.contains("andesite")) return new float[]{0.7f, 0.75f, 0.8f};
        if (path.contains("blackstone") || path.contains("basalt")) return new float[]{0.58f, 0.52f, 0.76f};
        if (path.contains("netherrack")) return new float[]{0.82f, 0.42f, 0.38f};
        return new float[]{0.72f, 0.8f, 0.88f};
    }

    /** SplitMix64-style block hash — stable per coordinate. */
    private static int mix(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779B9L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        // The mask keeps the result non-negative.
        return (int) ((h ^ (h >>> 29)) & 0x7FFFFFFFL);
    }

    /** Draw candidates — gentle twinkle, distance/vision fades. */
    public static void draw(VertexConsumer buf, PoseStack ps, Vec3 cam,
                            Quaternionf facing, Vec3 look, List<Mote> motes, double now) {
        for (int i = 0; i < motes.size(); i++) {
            Mote m = motes.get(i);
            // Bits 0–3 are always zero for kept motes, so phase takes only 16 distinct values.
            // Radius below reuses it.
            double phase = (m.seed() & 255) / 255.0;
            double speed = ((m.seed() >> 11) & 255) / 255.0;
            double x = m.x(), y = m.y(), z = m.z();
            double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
            double dist2 = dx * dx + dy * dy + dz * dz;
            if (dist2 > RANGE * RANGE) continue;
            double dist = Math.sqrt(dist2);
            // Within MIN_DIST, motes are kept regardless of view direction.
            if (dist > MIN_DIST && (look.x * dx + look.y * dy + look.z * dz) / dist < -0.35) continue; // behind the eye
            // Slow pulse with per-mote phase and speed.
            float t = (float) (0.5 + 0.5 * Math.sin(now * 0.021 * (0.5 + speed) + phase * 6.283));
            // Near term example: at 3 blocks it is 0.5, and below 2 blocks it is negative and
            // clamps to zero, hiding motes even inside MIN_DIST. Far term: at 12.5 it is 0.5.
            float fade = (float) Math.min((RANGE - dist) / FADE,
                                          (dist - NEAR_FADE_LO) / (NEAR_FADE_HI - NEAR_FADE_LO));
            // Peak alpha is 54 when pulse, fade and presence are all 1.
            float a = Mth.lerp(t, ALPHA_MIN, ALPHA_MAX) * Mth.clamp(fade, 0, 1) * presence;
            // Motes under 2 of 255 alpha are skipped.
            if (a < 2) continue;
            ps.pushPose();
            ps.translate(x - cam.x, y - cam.y, z - cam.z);
            ps.rotate(facing);
            double md = Mth.lerp(phase, RADIUS_MIN, RADIUS_MAX);
            NumenBarWorldRenderer.softDisc(buf, ps.last().pose(), md,
                (int) (m.r() * 255), (int) (m.g() * 255), (int) (m.b() * 255), (int) a, dist < 8 ? 6 : 4);
            ps.popPose();
        }
    }
}
