/*
 * Marks nearby blocks whose item is scannable but not yet known to the client, plus server-flagged
 * scannable mobs and dropped items in range, with a dark pulsing glow whose band sweeps across
 * them. Each client tick, tick casts a fan of rays around the gaze and keeps at most one live
 * patch per block kind, each of up to nine connected exposed blocks. Ended patches move to a
 * retiring list that keeps drawing them while they fade. Each frame, render reads live and
 * retiring patches, builds face records and camera-facing billboards, publishes how many distinct
 * kinds sit inside the lens window, and emits quads into a body layer and a light layer. Both
 * paths share static state and a seconds clock taken from game time, and reset clears it.
 */
package com.melvinia.client.render;

import com.melvinia.client.ClientDiscoveryState;
import com.melvinia.client.DiscoverableCounter;
import com.melvinia.client.RevealRaise;
import com.melvinia.client.SunstoneClientState;
import com.melvinia.platform.fabric.client.rendering.v1.WorldRenderContext;
import com.melvinia.reveal.DiscoveryGraph;
import com.melvinia.reveal.RevealTier;
import com.melvinia.screen.AnvilInk;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class UnknownGloomRenderer {

    private UnknownGloomRenderer() {
    }

    /**
     * Glow texture for both render layers; face quads sample its centre and their fringes sample
     * outward to 1.0, while billboards map the whole texture.
     */
    private static final Identifier GLOW =
            Identifier.fromNamespaceAndPath("melvinia", "textures/fx/gloom.png");

    /**
     * Packed light with block and sky light both at 15, so world lighting never dims the glow and
     * only alpha shapes it.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    // Gloom colours: main, mid and hot.
    private static final float[] MAIN = rgb(0x52052F);
    /**
     * Body and light passes blend MAIN toward MID by 0.5 to 0.75 via lerp; HOT is used unblended
     * for the bright core quads.
     */
    private static final float[] MID = rgb(0x701848);
    private static final float[] HOT = rgb(0xA63E7A);

    // ---- The sweep ------------------------------------------------------------------

    private static final float TURN = 7.2F;

    /**
     * TURN is the length in seconds of one sweep cycle and TRAVEL the part of it the band moves;
     * with both at 7.2 the band travels the whole cycle, and beat divides the phase by TRAVEL to
     * get progress 0..1.
     */
    private static final float TRAVEL = TURN;

    /**
     * Half-width in blocks of the lit band: strengthAt divides distance from the band centre by
     * this, so points 2.6 or more blocks away get nothing.
     */
    private static final float BAND_WIDTH = 2.6F;

    /**
     * Blocks the band starts before the patch box and ends past it, so it enters and leaves the
     * patch dark.
     */
    private static final float LEAD = 0.9F;

    /**
     * Fringe width, in face units, of strips drawn past open edges in the body pass; the light
     * pass uses 0.99 and 0.495.
     */
    private static final float SPILL = 0.55F;

    // ---- Finding -------------------------------------------------------------------

    /** Rays cast each client tick. */
    private static final int RAYS_PER_TICK = 48;

    /** Half angle of the cone the rays fan out over. */
    private static final double CONE_HALF_ANGLE = Math.toRadians(42.0);

    /** Cosine of the widest angle off the gaze at which a patch is still kept. */
    private static final double KEEP_COS = Math.cos(Math.toRadians(52.0));

    /** Hard cap on live patches. */
    private static final int MAX_PATCHES = 12;

    /** One patch grows to at most this many blocks. */
    private static final int PATCH_BLOCKS = 9;

    /**
     * Manhattan distance from the seed beyond which grow stops queueing neighbours.
     */
    private static final int PATCH_REACH = 3;

    /**
     * Seconds over which a faded patch drops linearly from full strength to zero.
     */
    private static final float FADE_SECONDS = 1.1F;

    /**
     * Seconds of fade-out just before endAt when a patch is let run to the end of its turn.
     */
    private static final float FINISH_FADE_SECONDS = 0.5F;

    /**
     * Seconds over which a new patch ramps up from zero.
     */
    private static final float BIRTH_SECONDS = 0.5F;

    /**
     * Cap on live plus retiring patches; tick drops the oldest retiring ones beyond it.
     */
    private static final int MAX_DRAWN = 20;

    /**
     * One group of same-kind blocks, kept in PATCHES while live and in RETIRING while it winds
     * down; render reads its box, front and timing.
     */
    private static final class Patch {
        final Block kind;
        final List<BlockPos> blocks;
        /**
         * Seed block; reach, cone and sight checks use it, and once the block there is no longer
         * of this kind the patch is dropped at once.
         */
        final BlockPos anchor;
        /**
         * min and max form the block-aligned box of blocks, max being one past the largest
         * coordinate.
         */
        final Vec3 min;
        final Vec3 max;
        /**
         * Unit direction the patch opens toward, along which render pushes its glow billboard.
         */
        final Vec3 front;
        /**
         * Clock seconds at creation; start of both the birth ramp and the sweep cycle.
         */
        final float born;
        /**
         * Consecutive ticks the anchor failed the sight check.
         */
        int misses;
        /**
         * Score of ticks a closer same-kind hit beat this patch: up by one on a win, down by one
         * (not below zero) otherwise.
         */
        int challenged;
        /**
         * Float.MAX_VALUE means no end is set; otherwise the clock time strength reaches zero.
         */
        float endAt = Float.MAX_VALUE;
        /**
         * Negative until fade is first called, then the clock time the linear fade began.
         */
        float fadeFrom = -1F;

        Patch(Block kind, List<BlockPos> blocks, BlockPos anchor, Vec3 min, Vec3 max, Vec3 front, float born) {
            this.kind = kind;
            this.blocks = blocks;
            this.anchor = anchor;
            this.min = min;
            this.max = max;
            this.front = front;
            this.born = born;
        }

        /** Lets the sweep run out at the end of its current turn. */
        void finish(float clock) {
            // Rounds elapsed time up to the next whole turn: born 0 and clock 10 give floor(10 /
            // 7.2) + 1 = 2 turns, so endAt is 14.4 and the current sweep is not cut short.
            float span = ((float) Math.floor((clock - born) / TURN) + 1F) * TURN;
            endAt = born + span;
        }

        /**
         * Only the first call sets the start, so repeated fades don't restart the ramp.
         */
        void fade(float at) {
            if (fadeFrom < 0F) {
                fadeFrom = at;
            }
        }

        /**
         * Minimum of the birth ramp, the 0.5 s ramp down before endAt when one is set, and the
         * linear fade; 0.55 s into a fade on a patch otherwise at full strength gives 1 − 0.55 /
         * 1.1 = 0.5.
         */
        float remaining(float clock) {
            if (clock >= endAt) return 0F;
            float out = Mth.clamp((clock - born) / BIRTH_SECONDS, 0F, 1F);
            if (endAt != Float.MAX_VALUE) {
                out = Math.min(out, Mth.clamp((endAt - clock) / FINISH_FADE_SECONDS, 0F, 1F));
            }
            if (fadeFrom >= 0F) {
                out = Math.min(out, Math.max(0F, 1F - (clock - fadeFrom) / FADE_SECONDS));
            }
            return out;
        }
    }

    /**
     * Patches out of PATCHES but still drawn until remaining reaches zero, in the order retired,
     * which the MAX_DRAWN trim relies on to drop the oldest.
     */
    private static final List<Patch> RETIRING = new ArrayList<>();

    /** Ticks a patch may go unseen before it is retired. */
    private static final int GRACE_TICKS = 3;

    /** Consecutive ticks a better hit must win before the patch moves to it. */
    private static final int CHALLENGE_TICKS = 4;

    /** The hit must sit within this fraction of our patch's angle off the gaze. */
    private static final double CHALLENGE_RATIO = 0.6;

    /** A patch closer than this to the gaze is not challenged. */
    private static final double CHALLENGE_MIN = Math.toRadians(8.0);

    /**
     * Live patches keyed by block kind, so each kind has at most one live patch.
     */
    private static final Map<Block, Patch> PATCHES = new HashMap<>();

    /**
     * Cache of unknownKind results per block; true means the kind is still undiscovered.
     */
    private static final Map<Block, Boolean> UNKNOWN_KIND = new HashMap<>();

    /**
     * Discovery digest the cache was built for; the sentinel makes the first tick clear and record
     * it.
     */
    private static int knownDigest = Integer.MIN_VALUE;

    /**
     * Step 0..6 that turns the ray spiral by 0.9 radians each tick so successive ticks probe
     * different directions.
     */
    private static int rayTurn = 0;

    /**
     * Clears patches, cache and clock base so the next clock call counts again from zero.
     */
    public static void reset() {
        PATCHES.clear();
        RETIRING.clear();
        UNKNOWN_KIND.clear();
        knownDigest = Integer.MIN_VALUE;
        clockBase = Long.MIN_VALUE;
    }

    /**
     * Game time taken as second zero; Long.MIN_VALUE means unset.
     */
    private static long clockBase = Long.MIN_VALUE;

    /**
     * Clock without partial tick, used by tick for births and retirements.
     */
    private static float now(ClientLevel level) {
        return clock(level, 0F);
    }

    /**
     * Seconds since clockBase at 20 ticks per second plus the partial tick; base 1000, time 1030
     * and partial 0.5 give 1.525 s, and time going backwards re-takes the base.
     */
    private static float clock(ClientLevel level, float partial) {
        long t = level.getGameTime();
        if (clockBase == Long.MIN_VALUE || t < clockBase) clockBase = t;
        return (t - clockBase + partial) / 20F;
    }

    /**
     * Runs each client tick: prunes live patches, casts the ray fan, lets closer hits take over
     * patches of the same kind, adds patches for new kinds and trims the retiring list.
     */
    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft.level;
        RevealTier tier = SunstoneClientState.tier();
        // Without a world, player or reveal tier nothing can be shown, so all patches are dropped
        // without fading.
        if (level == null || minecraft.player == null || tier == null) {
            if (!PATCHES.isEmpty()) PATCHES.clear();
            if (!RETIRING.isEmpty()) RETIRING.clear();
            return;
        }

        float now = now(level);

        int digest = ClientDiscoveryState.digest();
        // A new digest means discoveries changed, so cached results may be stale.
        if (digest != knownDigest) {
            UNKNOWN_KIND.clear();
            knownDigest = digest;
        }

        // Uses the camera entity when one is set, else the player.
        net.minecraft.world.entity.Entity view =
                minecraft.getCameraEntity() != null ? minecraft.getCameraEntity() : minecraft.player;
        net.minecraft.world.phys.Vec3 eye = view.getEyePosition(1F);
        net.minecraft.world.phys.Vec3 look = view.getViewVector(1F).normalize();
        // Tier radius bounds both the rays and how far a patch may be kept.
        double reach = tier.localRadius();

        // Drop what we may no longer claim.
        var lapsed = PATCHES.entrySet().iterator();
        while (lapsed.hasNext()) {
            Patch patch = lapsed.next().getValue();
            // Anchor block replaced or broken: removed outright, with no fade.
            if (level.getBlockState(patch.anchor).getBlock() != patch.kind) {
                lapsed.remove();
                continue;
            }
            // Kind became known: the patch fades out.
            if (!unknownKind(patch.kind)) {
                lapsed.remove();
                retire(patch, now, false);
                continue;
            }
            net.minecraft.world.phys.Vec3 to = net.minecraft.world.phys.Vec3.atCenterOf(patch.anchor).subtract(eye);
            // KEEP_COS is cos 52°, about 0.616, ten degrees wider than the ray cone, so a patch is
            // not lost as soon as it leaves the fan.
            if (to.lengthSqr() > reach * reach
                    || to.normalize().dot(look) < KEEP_COS) {
                lapsed.remove();
                retire(patch, now, false);
                continue;
            }
            // Up to GRACE_TICKS failed sight checks are tolerated; the fourth in a row fades the
            // patch.
            if (seen(level, view, eye, patch.anchor)) {
                patch.misses = 0;
            } else if (++patch.misses > GRACE_TICKS) {
                lapsed.remove();
                retire(patch, now, false);
            }
        }

        // Drops retiring patches that have fully faded or whose anchor block changed.
        RETIRING.removeIf(p -> p.remaining(now) <= 0F
                || level.getBlockState(p.anchor).getBlock() != p.kind);

        // Builds a frame around the gaze; helper switches to the x axis when looking almost
        // straight up or down, where crossing with y would be near zero.
        org.joml.Vector3f f = new org.joml.Vector3f(
                (float) look.x, (float) look.y, (float) look.z);
        org.joml.Vector3f helper = Math.abs(f.y) > 0.95F
                ? new org.joml.Vector3f(1F, 0F, 0F)
                : new org.joml.Vector3f(0F, 1F, 0F);
        org.joml.Vector3f rt = new org.joml.Vector3f(f).cross(helper).normalize();
        org.joml.Vector3f up = new org.joml.Vector3f(rt).cross(f).normalize();
        // Offsets lie in the plane one unit ahead of the eye, so the widest radial, tan 42°, gives
        // rays up to 42° off the gaze.
        double cone = Math.tan(CONE_HALF_ANGLE);
        // Golden angle, about 2.4 radians, so successive rays spread evenly over the disc.
        double goldenAngle = Math.PI * (3.0 - Math.sqrt(5.0));

        rayTurn = (rayTurn + 1) % 7;
        // Maps each block kind to its hit closest to the gaze: [angle in radians, x, y, z].
        Map<Block, double[]> best = new HashMap<>();
        for (int i = 0; i < RAYS_PER_TICK; i++) {
            // i = 0 is the gaze itself; the rest spiral out over the cone by the golden angle,
            // turned a little each tick.
            double radial = i == 0 ? 0 : ((i + 0.5) / RAYS_PER_TICK) * cone;
            double theta = i * goldenAngle + rayTurn * 0.9;
            net.minecraft.world.phys.Vec3 dir = new net.minecraft.world.phys.Vec3(
                    look.x + rt.x * radial * Math.cos(theta) + up.x * radial * Math.sin(theta),
                    look.y + rt.y * radial * Math.cos(theta) + up.y * radial * Math.sin(theta),
                    look.z + rt.z * radial * Math.cos(theta) + up.z * radial * Math.sin(theta))
                    .normalize();

            // Rays stop at collision shapes, ignore fluids and reach the tier radius.
            BlockHitResult hit = level.clip(new ClipContext(
                    eye, eye.add(dir.scale(reach)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, view));
            if (hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) continue;

            BlockPos pos = hit.getBlockPos();
            Block kind = level.getBlockState(pos).getBlock();
            if (!unknownKind(kind)) continue;
            // Blocks still held by a retiring patch are skipped so a new patch doesn't start on a
            // fading one.
            if (heldByRetiring(pos)) continue;
            // Angle between the gaze and the hit block centre; the dot is clamped so rounding
            // cannot push acos outside its domain.
            double dev = Math.acos(Mth.clamp(
                    net.minecraft.world.phys.Vec3.atCenterOf(pos).subtract(eye).normalize().dot(look),
                    -1, 1));
            double[] b = best.get(kind);
            // Keeps the smaller angle; on a tie the earlier ray wins.
            if (b == null || dev < b[0]) best.put(kind, new double[]{dev, pos.getX(), pos.getY(), pos.getZ()});
        }

        // setValue swaps the patch in place, a non-structural change that iterating the entry set
        // allows.
        for (var entry : PATCHES.entrySet()) {
            Patch p = entry.getValue();
            double[] b = best.get(entry.getKey());
            double ourDev = Math.acos(Mth.clamp(
                    net.minecraft.world.phys.Vec3.atCenterOf(p.anchor).subtract(eye).normalize().dot(look),
                    -1, 1));

            // Challenge if we hit a block that isn't part of our current patch and is closer to the gaze.
            boolean better = b != null
                    && !p.blocks.contains(new BlockPos((int)b[1], (int)b[2], (int)b[3]))
                    && ourDev > CHALLENGE_MIN && b[0] < ourDev * CHALLENGE_RATIO;

            // Wins and losses offset, so the hit must net four wins: win, win, lose, win, win, win
            // reaches 4 on the sixth tick.
            p.challenged = better ? p.challenged + 1 : Math.max(0, p.challenged - 1);
            // On takeover the old patch runs out its current turn while a new patch grows from the
            // hit with a fresh birth ramp.
            if (p.challenged >= CHALLENGE_TICKS) {
                retire(p, now, true);
                entry.setValue(grow(level, entry.getKey(), new BlockPos((int)b[1], (int)b[2], (int)b[3]), eye, now));
            }
        }

        // Unclaimed kinds are added nearest to the gaze first, until MAX_PATCHES.
        List<Map.Entry<Block, double[]>> fresh = new ArrayList<>(best.entrySet());
        fresh.sort((a, k) -> Double.compare(a.getValue()[0], k.getValue()[0]));
        for (var entry : fresh) {
            if (PATCHES.size() >= MAX_PATCHES) break;
            if (PATCHES.containsKey(entry.getKey())) continue;
            double[] b = entry.getValue();
            BlockPos seed = new BlockPos((int) b[1], (int) b[2], (int) b[3]);
            PATCHES.put(entry.getKey(), grow(level, entry.getKey(), seed, eye, now));
        }
        // Drops the oldest retiring patches until at most MAX_DRAWN remain in total; live patches
        // are never dropped here.
        while (PATCHES.size() + RETIRING.size() > MAX_DRAWN
                && !RETIRING.isEmpty()) RETIRING.remove(0);
    }

    /** Ends a patch (at the end of its turn, or by fading) and keeps it drawn while it lasts. */
    private static void retire(Patch patch, float now, boolean finish) {
        if (finish) {
            patch.finish(now);
        } else {
            patch.fade(now);
        }
        // A patch already at zero strength, such as one faded at the instant it was born, is not
        // kept.
        if (patch.remaining(now) > 0F) {
            RETIRING.add(patch);
        }
    }

    /**
     * Linear scan over the retiring patches' block lists.
     */
    private static boolean heldByRetiring(BlockPos pos) {
        for (Patch patch : RETIRING) {
            if (patch.blocks.contains(pos)) return true;
        }
        return false;
    }

    /**
     * Cached per block: a kind counts when it has an item form, DiscoveryGraph calls that item
     * scannable and the client does not know it yet.
     */
    private static boolean unknownKind(Block kind) {
        Boolean known = UNKNOWN_KIND.get(kind);
        if (known != null) return known;
        // Blocks with no item form give air and never count.
        Item item = kind.asItem();
        boolean mystery = item != Items.AIR
                && DiscoveryGraph.isScannable(item)
                && !ClientDiscoveryState.knowsItem(item);
        UNKNOWN_KIND.put(kind, mystery);
        return mystery;
    }

    /** Whether the eye has a clear line to the open face of the block that best faces it. */
    private static boolean seen(ClientLevel level, net.minecraft.world.entity.Entity view,
                                net.minecraft.world.phys.Vec3 eye, BlockPos pos) {
        net.minecraft.world.phys.Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(pos);
        net.minecraft.world.phys.Vec3 toEye = eye.subtract(c);
        Direction face = null;
        double facing = -2;
        // Picks the open face whose outward normal points most toward the eye; faces against solid
        // neighbours are skipped, so a fully enclosed block is never seen.
        for (Direction d : Direction.values()) {
            if (level.getBlockState(pos.relative(d)).isSolidRender()) continue;
            // toEye isn't normalised, so this picks the largest component toward the eye: toEye
            // (3, 1, −2) picks east with 3.
            double dot = toEye.dot(net.minecraft.world.phys.Vec3.atLowerCornerOf(d.getUnitVec3i()));
            if (dot > facing) {
                facing = dot;
                face = d;
            }
        }
        if (face == null) return false;
        // Aims 0.52 from the centre against a half-width of 0.5, so the ray ends just in front of
        // the face.
        net.minecraft.world.phys.Vec3 probe =
                c.add(net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.52));
        BlockHitResult hit = level.clip(new ClipContext(eye, probe,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, view));
        // Seen when the ray reaches the probe unblocked or first hits this very block.
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                || hit.getBlockPos().equals(pos);
    }
    /**
     * True when at least one neighbour is not a solid render block, so some face can show.
     */
    private static boolean exposed(ClientLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            if (!level.getBlockState(pos.relative(d)).isSolidRender()) return true;
        }
        return false;
    }

    /**
     * Breadth-first flood from seed over same-kind exposed blocks within PATCH_REACH by Manhattan
     * distance, stopping at PATCH_BLOCKS, then derives the box and front.
     */
    private static Patch grow(ClientLevel level, Block kind, BlockPos seed, 
                              net.minecraft.world.phys.Vec3 eye, float now) {
        List<BlockPos> blocks = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(seed);
        seen.add(seed);
        while (!queue.isEmpty() && blocks.size() < PATCH_BLOCKS) {
            BlockPos cur = queue.poll();
            // Cells of another kind or fully enclosed ones are polled but their neighbours are not
            // queued.
            if (level.getBlockState(cur).getBlock() != kind) continue;
            if (!exposed(level, cur)) continue;
            blocks.add(cur);
            for (Direction d : Direction.values()) {
                BlockPos n = cur.relative(d);
                // Cells are marked when first met so each is polled at most once.
                if (seen.contains(n)) continue;
                seen.add(n);
                if (seed.distManhattan(n) <= PATCH_REACH) queue.add(n);
            }
        }
        // If even the seed fails, the patch still holds the seed so it has a box.
        if (blocks.isEmpty()) blocks.add(seed);

        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        net.minecraft.world.phys.Vec3 sum = net.minecraft.world.phys.Vec3.ZERO;
        for (BlockPos b : blocks) {
            minX = Math.min(minX, b.getX()); minY = Math.min(minY, b.getY()); minZ = Math.min(minZ, b.getZ());
            maxX = Math.max(maxX, b.getX() + 1); maxY = Math.max(maxY, b.getY() + 1); maxZ = Math.max(maxZ, b.getZ() + 1);
            // Front sums outward normals: full weight toward air or fluid, half toward passable
            // non-leaf blocks with no collision shape; a block open only to air above gives (0, 1,
            // 0).
            for (Direction d : Direction.values()) {
                var nd = level.getBlockState(b.relative(d));
                if (nd.isAir() || !nd.getFluidState().isEmpty()) {
                    sum = sum.add(net.minecraft.world.phys.Vec3.atLowerCornerOf(d.getUnitVec3i()));
                } else if (!nd.isSolidRender() && !nd.is(BlockTags.LEAVES) && nd.getCollisionShape(level, b.relative(d)).isEmpty()) {
                    sum = sum.add(net.minecraft.world.phys.Vec3.atLowerCornerOf(d.getUnitVec3i()).scale(0.5));
                }
            }
        }
        net.minecraft.world.phys.Vec3 centre = new net.minecraft.world.phys.Vec3((minX+maxX)/2, (minY+maxY)/2, (minZ+maxZ)/2);
        net.minecraft.world.phys.Vec3 front;
        // Opposite openings cancel, as open east and west sum to zero, so then the front points
        // from the box centre to the eye.
        if (sum.lengthSqr() < 1.0e-6) {
            front = eye.subtract(centre);
            front = front.normalize();
        } else {
            front = sum.normalize();
        }
        return new Patch(kind, blocks, seed,
                new net.minecraft.world.phys.Vec3(minX, minY, minZ),
                new net.minecraft.world.phys.Vec3(maxX, maxY, maxZ),
                front, now);
    }

    /** Where in its own cycle a patch is, given the shared clock. */
    private static float[] beat(float clock, float born) {
        // The float remainder is negative when clock is before born, so it is shifted back into
        // 0..TURN.
        float c = (clock - born) % TURN;
        if (c < 0F) c += TURN;
        // Null marks a phase past the travel part of the turn; callers then skip the patch or
        // entity.
        if (c > TRAVEL) return null;
        float t = c / TRAVEL;
        // Returns progress eased by AnvilInk.smooth and a drive swinging between 0.68 and 1.0
        // along a cosine of 2.6 cycles per sweep, first peaking at progress 0.38.
        return new float[]{AnvilInk.smooth(t), 0.68F + 0.32F * (0.5F + 0.5F * (float) Math.cos(Math.TAU * (t - 0.38) * 2.6))};
    }

    /** Slow flutter so the band is not flat. */
    private static float rough(double x, double y, double z, float clock) {
        // A sine–cosine product plus a sine lies in −2..2; the return maps it to 0.7..1.0, so
        // flutter dims the band by at most 30%.
        double n = Math.sin(x * 1.7 + clock * 0.35) * Math.cos(z * 1.3 - clock * 0.27)
                + Math.sin(y * 2.1 + x * 0.6 + clock * 0.21);
        return 0.7F + 0.3F * (float) (0.5 + 0.5 * n / 2.0);
    }

    // ---- Render --------------------------------------------------------------------

    public static void render(WorldRenderContext context) {
        // Runs each frame: gathers face and billboard data from live and retiring patches, counts
        // lens hits, then draws the body and light passes.
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        PoseStack poseStack = context.matrixStack();
        Camera camera = context.camera();
        if (level == null || minecraft.player == null || poseStack == null
                || context.consumers() == null || camera == null) return;

        if (SunstoneClientState.tier() == null) return;
        // Cleared every frame; republished below when the pass actually runs.
        DiscoverableCounter.publish(0);

        // Nothing to draw or count: skip the pass.
        if (PATCHES.isEmpty() && RETIRING.isEmpty() && SunstoneClientState.nearby().isEmpty()) return;

        // Frame clock includes the partial tick so the sweep moves smoothly between ticks.
        float now = clock(level, context.tickCounter().getGameTimeDeltaPartialTick(false));
        Vec3 cam = camera.position();

        List<Lit> lit = new ArrayList<>();
        List<float[]> lights = new ArrayList<>();
        List<Patch> patches = new ArrayList<>(PATCHES.values());
        patches.addAll(RETIRING);
        // Live and retiring patches draw alike; only remaining tells them apart.
        for (Patch p : patches) {
            float[] b = beat(now, p.born);
            if (b == null) continue;
            float alive = p.remaining(now);
            if (alive <= 0) continue;
            // k places the band and drive scales it, multiplied by remaining so birth and fades
            // dim it.
            float k = b[0], drive = b[1] * alive;

            // The band travels along the box diagonal.
            Vec3 range = p.max.subtract(p.min);
            double len = range.length();
            Vec3 dir = len < 1.0e-6 ? new Vec3(1, 0, 0) : range.normalize();
            // Band centre slides from LEAD before the min corner to LEAD past the far end: one
            // block has len ≈ 1.732, so lead runs from −0.9 to about 2.632.
            float lead = -LEAD + k * ((float) len + 2F * LEAD);
            // Billboard size clamped to 1.4..3.0; one block gives 1.732 × 0.7 + 0.6 ≈ 1.81.
            float reach = (float) Math.min(3.0, Math.max(1.4, len * 0.7 + 0.6));
            // Billboard sits ahead of the box centre along front by reach × 0.55 + 0.25, about
            // 1.25 for one block.
            Vec3 ec = p.min.add(p.max).scale(0.5).add(p.front.scale(reach * 0.55 + 0.25));
            // Darkness 0..1 at the billboard: 1 at raw brightness 0, 0 at 15.
            float ecStarve = 1F - Mth.clamp(level.getMaxLocalRawBrightness(BlockPos.containing(ec)) / 15F, 0F, 1F);

            // Layout: x, y, z, size, drive, darkness.
            lights.add(new float[]{(float) ec.x, (float) ec.y, (float) ec.z, reach, drive, ecStarve});

            for (BlockPos pos : p.blocks) {
                if (level.getBlockState(pos).getBlock() != p.kind) continue; // the block changed; no surface to light
                for (Direction face : Direction.values()) {
                    BlockPos sb = pos.relative(face);
                    // Faces against solid neighbours are hidden and get no quad.
                    if (level.getBlockState(sb).isSolidRender()) continue;
                    float starve = 1F - Mth.clamp(level.getMaxLocalRawBrightness(sb) / 15F, 0F, 1F);
                    org.joml.Vector3f nrm = face.step();
                    // Face basis: two in-plane unit axes from the normal, crossed with a helper
                    // axis not parallel to it.
                    org.joml.Vector3f helper = Math.abs(nrm.y) > 0.5F ? new org.joml.Vector3f(1F, 0F, 0F) : new org.joml.Vector3f(0F, 1F, 0F);
                    org.joml.Vector3f ax = new org.joml.Vector3f(nrm).cross(helper).normalize();
                    org.joml.Vector3f ay = new org.joml.Vector3f(ax).cross(nrm).normalize();
                    // Edge flags in the order −ay, +ay, −ax, +ax; Lit stores ay as u and ax as v,
                    // so these are the −u, +u, −v, +v edges surface draws fringes on.
                    boolean[] fringe = new boolean[]{
                            extent(level, p, pos, face, -ay.x, -ay.y, -ay.z) > 0.5F,
                            extent(level, p, pos, face, ay.x, ay.y, ay.z) > 0.5F,
                            extent(level, p, pos, face, -ax.x, -ax.y, -ax.z) > 0.5F,
                            extent(level, p, pos, face, ax.x, ax.y, ax.z) > 0.5F
                    };
                    // One entry per visible face of each block still of the patch's kind.
                    lit.add(new Lit(p, pos, face, ay, ax, fringe, drive, dir, lead, starve));
                }
            }
        }

        // Entity entries share the light layout: x, y, z, size, strength, darkness.
        List<float[]> billboards = new ArrayList<>();
        // Distinct kind markers on the lens; a string set so several faces or entities of one kind
        // count once.
        Set<String> mocked = new HashSet<>();

        // One projection for the whole pass; with no lens window nothing counts as on the lens.
        int[] hole = RevealRaise.windowRect(minecraft,
                context.tickCounter().getGameTimeDeltaPartialTick(false));
        // Maps camera-relative positions to clip space for onLens.
        Matrix4f lensTransform = (hole == null) ? null
                : new Matrix4f(context.projectionMatrix()).mul(context.positionMatrix());
        int winW = minecraft.getWindow().getWidth();
        int winH = minecraft.getWindow().getHeight();

        // Each lit face tests its block centre, so a block with several faces is checked more than
        // once but its marker is added once.
        for (Lit g : lit) {
            Vec3 c = net.minecraft.world.phys.Vec3.atCenterOf(g.pos);
            if (onLens(lensTransform, hole, winW, winH, c.x - cam.x, c.y - cam.y, c.z - cam.z))
                mocked.add("block:" + BuiltInRegistries.BLOCK.getKey(g.patch.kind));
        }

        for (var entity : SunstoneClientState.nearby()) {
            if (entity == null || entity.isRemoved()) continue;
            // Only server-flagged entities that are living or dropped items are shown or counted.
            if (!SunstoneClientState.serverScannable(entity.getId())) continue;
            if (!(entity instanceof net.minecraft.world.entity.LivingEntity
                    || entity instanceof net.minecraft.world.entity.item.ItemEntity)) continue;
            Vec3 c = entity.getBoundingBox().getCenter();
            // Counting comes before the beat and reach checks, so it depends on neither distance
            // nor sweep phase.
            if (onLens(lensTransform, hole, winW, winH, c.x - cam.x, c.y - cam.y, c.z - cam.z)) {
                String marker = (entity instanceof net.minecraft.world.entity.item.ItemEntity ie)
                        ? "item:" + BuiltInRegistries.ITEM.getKey(ie.getItem().getItem())
                        : "mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                mocked.add(marker);
            }

            long hash = entity.getId() * 7919;
            // The id gives a fixed phase offset within the turn: (hash & 0xFFFF) / 65535 maps to
            // 0..1, so id 1 gives 7919 / 65535 × 7.2 ≈ 0.87 s.
            float[] b = beat(now, (hash & 0xFFFF) / 65535F * TURN);
            if (b == null) continue;
            Vec3 eye = entity.getBoundingBox().getCenter();
            double range = Math.sqrt(eye.distanceToSqr(cam));
            double reach = SunstoneClientState.tier().localRadius();
            if (range > reach) continue;
            // Strength ramps down over the last three blocks before reach; 1.5 blocks inside gives
            // 0.5.
            float falloff = (float) Mth.clamp((reach - range) / 3.0, 0.0, 1.0);
            // Size covers the larger box side with margin: a 0.6 × 1.8 box gives 1.8 × 1.1 + 0.6 =
            // 2.58.
            float extent = Math.max(entity.getBbWidth(), entity.getBbHeight()) * 1.1F + 0.6F;

            float ecStarve = 1F - Mth.clamp(level.getMaxLocalRawBrightness(BlockPos.containing(eye)) / 15F, 0F, 1F);
            billboards.add(new float[]{(float) eye.x, (float) eye.y, (float) eye.z, extent, b[1] * falloff, ecStarve});
        }
        DiscoverableCounter.publish(mocked.size());

        DrawBuffers consumers = AfterPackGlow.or(context.consumers());

        // Body pass: broad, dimmer glow; sf runs from 0.85 in full dark to 1.15 in full light.
        VertexConsumer body = consumers.getBuffer(GlowLayers.GLOOM_BODY.apply(GLOW));
        for (Lit g : lit) {
            float sf = 0.85F + 0.30F * (1.0F - g.dark);
            // Fringe width SPILL, colour 75% toward MID, lifted 0.012 off the face; the light pass
            // lifts 0.020 and 0.025 so stacked quads don't share a plane.
            surface(poseStack, body, cam, g, now, SPILL, lerp(MAIN, MID, 0.75F), 0.85F * sf, 1.0F, 0.012F);
        }
        for (float[] lp : lights) {
            float sf = 0.90F + 0.30F * (1.0F - lp[5]);
            drawBillboard(poseStack, body, cam, camera, lp[0], lp[1], lp[2], lp[3], lerp(MAIN, MID, 0.70F), 0.35F * lp[4] * sf);
        }
        for (float[] lp : billboards) {
            drawBillboard(poseStack, body, cam, camera, lp[0], lp[1], lp[2], lp[3] * 0.9F, lerp(MAIN, MID, 0.70F), 0.45F * lp[4]);
        }

        // Light pass: per face and billboard a wide mid glow and a narrow HOT core, the face core
        // using pow 2 to sharpen it toward the band centre.
        VertexConsumer light = consumers.getBuffer(GlowLayers.GLOOM_LIGHT.apply(GLOW));
        for (Lit g : lit) {
            // Brighter where the spot is dark.
            float sf = 0.55F + 0.75F * g.dark;
            surface(poseStack, light, cam, g, now, 0.99F, lerp(MAIN, MID, 0.50F), 0.42F * sf, 1.0F, 0.020F);
            surface(poseStack, light, cam, g, now, 0.495F, HOT, 0.32F * sf, 2.0F, 0.025F);
        }

        for (float[] lp : lights) {
            float sf = 0.55F + 0.75F * lp[5];
            drawBillboard(poseStack, light, cam, camera, lp[0], lp[1], lp[2], lp[3] * 1.3F, lerp(MAIN, MID, 0.50F), 0.40F * lp[4] * sf);
            // Squaring drive makes the core drop faster than the glow: drive 0.5 gives a quarter.
            drawBillboard(poseStack, light, cam, camera, lp[0], lp[1], lp[2], lp[3] * 0.6F, HOT, 0.30F * lp[4] * lp[4] * sf);
        }

        for (float[] lp : billboards) {
            float sf = 0.55F + 0.75F * lp[5];
            drawBillboard(poseStack, light, cam, camera, lp[0], lp[1], lp[2], lp[3] * 1.5F, lerp(MAIN, MID, 0.50F), 0.40F * lp[4] * sf);
            drawBillboard(poseStack, light, cam, camera, lp[0], lp[1], lp[2], lp[3] * 0.7F, HOT, 0.30F * lp[4] * lp[4] * sf);
        }
    }

    /**
     * Is this camera-relative point inside the Lens's window rect right now?
     *
     * @return true when the mark's centre lands inside the window rect.
     */
    private static boolean onLens(Matrix4f m, int[] window, int ww, int wh, double dx, double dy, double dz) {
        // No lens window this frame means nothing is on the lens.
        if (m == null || window == null) return false;
        org.joml.Vector4f clip = new org.joml.Vector4f((float) dx, (float) dy, (float) dz, 1F).mul(m);
        if (clip.w <= 1.0e-4F) return false; // behind the camera
        // Perspective divide to NDC, then to window pixels; y counts up from the bottom edge
        // because NDC y points up.
        float sx = (clip.x / clip.w + 1F) * 0.5F * ww;
        float sy = (clip.y / clip.w + 1F) * 0.5F * wh;
        // Rect read as x, y, width, height with edges inclusive.
        return sx >= window[0] && sx <= window[0] + window[2]
                && sy >= window[1] && sy <= window[1] + window[3];
    }

    /**
     * One visible face of a patch block with in-plane axes u and v, fringe flags in −u, +u, −v, +v
     * order, and the patch's drive, band direction, band position and darkness.
     */
    private record Lit(Patch patch, BlockPos pos, Direction face, org.joml.Vector3f u, org.joml.Vector3f v, boolean[] fringe,
                       float drive, Vec3 dir, float lead, float dark) {
    }

    /**
     * Distance from the band centre along dir, divided by BAND_WIDTH: 1.3 blocks off gives st 0.5
     * and (0.5)^1.3 ≈ 0.41 of drive before flutter; pow other than 1 sharpens it.
     */
    private static float strengthAt(Lit g, double x, double y, double z, float clock, float pow) {
        float st = Math.abs((float) new Vec3(x, y, z).subtract(g.patch.min).dot(g.dir) - g.lead) / BAND_WIDTH;
        if (st >= 1) return 0;
        float s = g.drive * (float) Math.pow(1F - st, 1.3) * rough(x, y, z, clock);
        return pow == 1F ? s : (float) Math.pow(s, pow);
    }

    /**
     * Draws one face as a centre quad plus fringe strips and corner squares past open edges, each
     * vertex carrying its corner's band strength so the band grades across the face.
     */
    private static void surface(PoseStack pose, VertexConsumer vc, Vec3 cam, Lit g, float clock, float inset,
                                float[] rgb, float alpha, float pow, float offset) {
        // Face centre, lifted offset past the block surface.
        Vec3 centre = Vec3.atCenterOf(g.pos).add(Vec3.atLowerCornerOf(g.face.getUnitVec3i()).scale(0.5 + offset));
        org.joml.Vector3f n = g.face.step();
        org.joml.Vector3f ax = g.u;
        org.joml.Vector3f ay = g.v;

        pose.pushPose();
        pose.translate(centre.x - cam.x, centre.y - cam.y, centre.z - cam.z);
        Matrix4f m = pose.last().pose();

        // Corner offsets in (u, v) units; the edge and corner tables below index into them.
        float[][] C = {
                {-0.5f, -0.5f}, {-0.5f,  0.5f}, {0.5f,  0.5f}, {0.5f, -0.5f}
        };

        // Strength sampled at the four world-space corners; the quad blends between them.
        float[] strengths = new float[4];
        for (int i = 0; i < 4; i++) {
            double wx = centre.x + ax.x * C[i][0] + ay.x * C[i][1];
            double wy = centre.y + ax.y * C[i][0] + ay.y * C[i][1];
            double wz = centre.z + ax.z * C[i][0] + ay.z * C[i][1];
            strengths[i] = alpha * strengthAt(g, wx, wy, wz, clock, pow);
        }

        for (int i = 0; i < 4; i++) {
            // The centre quad samples only the texture centre, so it is a flat tint shaped by
            // vertex alpha.
            vert(vc, m, ax.x * C[i][0] + ay.x * C[i][1], ax.y * C[i][0] + ay.y * C[i][1], ax.z * C[i][0] + ay.z * C[i][1], 0.5F, 0.5F, n, rgb, Mth.clamp(strengths[i], 0, 1));
        }

        // Edge i is the corner pair on the −u, +u, −v and +v side and dirs its outward direction,
        // matching fringe order.
        int[][] edges = {{0, 1}, {3, 2}, {0, 3}, {1, 2}};
        float[][] dirs = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};

        for (int i = 0; i < 4; i++) {
            if (!g.fringe[i]) continue;
            int e0 = edges[i][0];
            int e1 = edges[i][1];
            // Outer vertices move inset outward and sample u = 1.0 while inner ones sample 0.5;
            // both reuse the edge corner strengths.
            float dx = dirs[i][0] * inset;
            float dy = dirs[i][1] * inset;
            vert(vc, m, ax.x * C[e0][0] + ay.x * C[e0][1], ax.y * C[e0][0] + ay.y * C[e0][1], ax.z * C[e0][0] + ay.z * C[e0][1], 0.5F, 0.5F, n, rgb, Mth.clamp(strengths[e0], 0, 1));
            vert(vc, m, ax.x * C[e1][0] + ay.x * C[e1][1], ax.y * C[e1][0] + ay.y * C[e1][1], ax.z * C[e1][0] + ay.z * C[e1][1], 0.5F, 0.5F, n, rgb, Mth.clamp(strengths[e1], 0, 1));
            vert(vc, m, ax.x * (C[e1][0] + dx) + ay.x * (C[e1][1] + dy), ax.y * (C[e1][0] + dx) + ay.y * (C[e1][1] + dy), ax.z * (C[e1][0] + dx) + ay.z * (C[e1][1] + dy), 1.0F, 0.5F, n, rgb, Mth.clamp(strengths[e1], 0, 1));
            vert(vc, m, ax.x * (C[e0][0] + dx) + ay.x * (C[e0][1] + dy), ax.y * (C[e0][0] + dx) + ay.y * (C[e0][1] + dy), ax.z * (C[e0][0] + dx) + ay.z * (C[e0][1] + dy), 1.0F, 0.5F, n, rgb, Mth.clamp(strengths[e0], 0, 1));
        }

        // Corner square i sits outside corner i and is drawn only when both adjoining edges have
        // fringes: corner 0 at (−0.5, −0.5) needs the −u and −v edges.
        int[][] cornersInfo = {{0, 2}, {0, 3}, {1, 3}, {1, 2}};
        for (int i = 0; i < 4; i++) {
            int e0 = cornersInfo[i][0];
            int e1 = cornersInfo[i][1];
            if (!g.fringe[e0] || !g.fringe[e1]) continue;
            // Outward direction from the signs of the corner offsets.
            float dx = Math.signum(C[i][0]) * inset;
            float dy = Math.signum(C[i][1]) * inset;
            float s = Mth.clamp(strengths[i], 0, 1);
            float cx = C[i][0], cy = C[i][1];
            vert(vc, m, ax.x * cx + ay.x * cy, ax.y * cx + ay.y * cy, ax.z * cx + ay.z * cy, 0.5F, 0.5F, n, rgb, s);
            vert(vc, m, ax.x * cx + ay.x * (cy + dy), ax.y * cx + ay.y * (cy + dy), ax.z * cx + ay.z * (cy + dy), 0.5F, 1.0F, n, rgb, s);
            vert(vc, m, ax.x * (cx + dx) + ay.x * (cy + dy), ax.y * (cx + dx) + ay.y * (cy + dy), ax.z * (cx + dx) + ay.z * (cy + dy), 1.0F, 1.0F, n, rgb, s);
            vert(vc, m, ax.x * (cx + dx) + ay.x * cy, ax.y * (cx + dx) + ay.y * cy, ax.z * (cx + dx) + ay.z * cy, 1.0F, 0.5F, n, rgb, s);
        }

        pose.popPose();
    }

    /** 1 when the neighbour in the given direction is outside the patch or covered on this face, else 0. */
    private static float extent(ClientLevel level, Patch patch, BlockPos pos, Direction face, float dx, float dy, float dz) {
        // Basis vectors are unit axes, so rounding gives an offset of −1, 0 or 1 per axis.
        BlockPos dst = pos.offset(Math.round(dx), Math.round(dy), Math.round(dz));
        if (!patch.blocks.contains(dst)) return 1F;
        // A patch neighbour covered on this side has no lit face there, so the edge still needs a
        // fringe.
        return level.getBlockState(dst.relative(face)).isSolidRender() ? 1F : 0F;
    }

    /**
     * Quad centred on the world point facing the camera, with the same helper switch near vertical
     * as the gaze frame.
     */
    private static void drawBillboard(PoseStack pose, VertexConsumer vc, Vec3 cam, Camera camera,
                                      float wx, float wy, float wz, float size, float[] rgb, float alpha) {
        // Near-invisible quads are skipped.
        if (alpha <= 0.005F) return;

        Vec3 centre = new Vec3(wx, wy, wz);
        Vec3 toCam = camera.position().subtract(centre);
        // A camera exactly at the centre leaves no facing direction.
        if (toCam.lengthSqr() < 1.0e-6) return;

        org.joml.Vector3f normal = new org.joml.Vector3f((float) toCam.x, (float) toCam.y, (float) toCam.z).normalize();
        org.joml.Vector3f helper = Math.abs(normal.y) > 0.95F
                ? new org.joml.Vector3f(1F, 0F, 0F)
                : new org.joml.Vector3f(0F, 1F, 0F);
        org.joml.Vector3f right = new org.joml.Vector3f(normal).cross(helper).normalize();
        org.joml.Vector3f up = new org.joml.Vector3f(right).cross(normal).normalize();

        pose.pushPose();
        pose.translate(wx - cam.x, wy - cam.y, wz - cam.z);
        Matrix4f m = pose.last().pose();

        quad(vc, m, right, up, size * 0.5F, normal, rgb, alpha);
        pose.popPose();
    }

    /**
     * Corners at ±half along right and up mapping the whole texture; alpha clamped to 0..1.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, org.joml.Vector3f right, org.joml.Vector3f up, float half,
                             org.joml.Vector3f n, float[] rgb, float alpha) {
        float a = Mth.clamp(alpha, 0F, 1F);
        vert(vc, m, -right.x * half - up.x * half, -right.y * half - up.y * half, -right.z * half - up.z * half, 0F, 0F, n, rgb, a);
        vert(vc, m, -right.x * half + up.x * half, -right.y * half + up.y * half, -right.z * half + up.z * half, 0F, 1F, n, rgb, a);
        vert(vc, m,  right.x * half + up.x * half,  right.y * half + up.y * half,  right.z * half + up.z * half, 1F, 1F, n, rgb, a);
        vert(vc, m,  right.x * half - up.x * half,  right.y * half - up.y * half,  right.z * half - up.z * half, 1F, 0F, n, rgb, a);
    }

    /**
     * Full light and no overlay, so only colour and alpha shape the glow.
     */
    private static void vert(VertexConsumer vc, Matrix4f m, float x, float y, float z, float u, float v,
                             org.joml.Vector3f n, float[] rgb, float alpha) {
        vc.addVertex(m, x, y, z)
                .setColor(rgb[0], rgb[1], rgb[2], alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_LIGHT)
                .setNormal(n.x, n.y, n.z);
    }

    /**
     * Unpacks 0xRRGGBB to 0..1 floats: 0x701848 gives about (0.439, 0.094, 0.282).
     */
    private static float[] rgb(int hex) {
        return new float[]{((hex >> 16) & 0xFF) / 255F, ((hex >> 8) & 0xFF) / 255F, (hex & 0xFF) / 255F};
    }

    /**
     * Per-channel linear blend: k 0 gives a, 1 gives b, 0.75 three quarters toward b.
     */
    private static float[] lerp(float[] a, float[] b, float k) {
        return new float[]{a[0] + (b[0] - a[0]) * k, a[1] + (b[1] - a[1]) * k, a[2] + (b[2] - a[2]) * k};
    }
}
