package com.melvinia.client;

import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.network.NumenBarPayload;
import com.melvinia.numen.Numen;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.reveal.DiscoveryGraph;
import com.melvinia.reveal.RevealTier;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class NumenBarClientState {

    /** Numen worth at which focusing takes the longest. */
    private static final double FULL_AT_NUMEN = 200.0;
    /** Numen worth up to which focusing takes the shortest. */
    private static final double HALF_AT_NUMEN = 25.0;

    private NumenBarClientState() {}

    /** Ticks to focus to reveal the thing you're watching, keyed to its Numen worth. */
    public static final int FOCUS_TICKS_MIN = 30;
    public static final int FOCUS_TICKS_MAX = 60;

    /** Focus ticks needed to reveal the current target - more Numen costs longer. */
    private static int focusRequired = FOCUS_TICKS_MAX;
    /** Ticks between repeated discovery requests once a reading is complete. */
    private static final int RETRY_TICKS = 20;
    /** Ticks a stone bar stays fresh after the server last reported it. */
    private static final int STONE_TTL = 45;

    public static int focusRequired() {
        return focusRequired;
    }

    /** Focus ticks needed for the target at {@code key}, from its stack's Numen worth. */
    private static int requiredTicksFor(Minecraft mc, String key) {
        if (key == null || mc.level == null) return FOCUS_TICKS_MAX;
        ItemStack stack;
        if (key.startsWith("b:")) {
            net.minecraft.core.BlockPos pos =
                    net.minecraft.core.BlockPos.of(Long.parseLong(key.substring(2)));
            net.minecraft.world.item.Item item = mc.level.getBlockState(pos).getBlock().asItem();
            stack = item == Items.AIR ? null : new ItemStack(item);
        } else if (key.startsWith("e:")) {
            Entity entity = mc.level.getEntity(Integer.parseInt(key.substring(2)));
            stack = entity instanceof ItemEntity item ? item.getItem() : null;
        } else {
            stack = null;
        }
        // Air blocks, non-item entities and unknown keys take the longest reading.
        if (stack == null) return FOCUS_TICKS_MAX;
        // A stack with no Numen value counts as 0, which gives the shortest reading.
        return ticksFor(Numen.ofStack(stack).orElse(0.0));
    }

    /**
     * Linear between the two bounds: t = (n - 25) / 175, clamped to 0..1, and ticks = 30 +
     * round(30t). 25 Numen or less takes 30 ticks, 112.5 takes 45, and 200 or more takes 60.
     */
    public static int ticksFor(double storedNumen) {
        double t = net.minecraft.util.Mth.clamp(
                (storedNumen - HALF_AT_NUMEN) / (FULL_AT_NUMEN - HALF_AT_NUMEN), 0.0, 1.0);
        return FOCUS_TICKS_MIN + (int) Math.round(t * (FOCUS_TICKS_MAX - FOCUS_TICKS_MIN));
    }

    public record StoneEntry(float stored, float capacity, boolean alwaysOn, long expiresAt) {}

    private static final Map<Long, StoneEntry> STONES = new HashMap<>();

    /** The thing the player is currently focusing on, or null if they aren't. */
    private static String focusKey = null;
    private static int focusTicks = 0;

    /** Ticks a focus survives losing its target before it commits to a restart. */
    private static final int COYOTE_TICKS = 15;
    private static int coyote = 0;

    /**
     * A target's unfinished reading survives losing focus for this many ticks,
     * after which it is forgotten and starts from scratch.
     */
    private static final long MEMORY_TICKS = 200;

    private record Remembered(int ticks, long expiresAt) {}

    /** Unfinished focus ticks per target key, kept for MEMORY_TICKS. */
    private static final Map<String, Remembered> REMEMBERED = new HashMap<>();

    public static void accept(NumenBarPayload payload, Minecraft mc) {
        if (mc.level == null) return;
        long now = mc.level.getGameTime();
        // Each push re-arms the expiry, so a bar the server keeps confirming
        // stays fresh.
        for (NumenBarPayload.StoneBar b : payload.stones()) {
            // Keyed by the packed block position.
            STONES.put(b.pos().asLong(),
                    new StoneEntry(b.stored(), b.capacity(), b.alwaysOn(), now + STONE_TTL));
        }
    }

    public static void clearAll() {
        STONES.clear();
        focusKey = null;
        focusTicks = 0;
        coyote = 0;
        REMEMBERED.clear();
    }

    public static java.util.Map<Long, StoneEntry> stones() {
        return STONES;
    }

    /**
     * A bar is fresh up to and including expiresAt. tick keeps stale entries another 200 ticks
     * before dropping them.
     */
    public static boolean fresh(StoneEntry agg, long now) {
        return agg.expiresAt() >= now;
    }

    public static String currentFocusKey() {
        return focusKey;
    }

    public static float currentFocusProgress() {
        // Grows past 1 after completion, because focusTicks keeps counting for the retries; 90 of
        // 60 ticks gives 1.5. focusRequired is at least 30, so this never divides by zero.
        return focusKey == null ? 0f : focusTicks / (float) focusRequired;
    }

    /** Focus key for an entity id. */
    public static String entityKey(int entityId) {
        return "e:" + entityId;
    }

    /** Which world the focus state was built in; a world change clears it. */
    private static net.minecraft.client.multiplayer.ClientLevel lastWorld = null;

    public static void tick(Minecraft mc) {
        if (mc.level == null || mc.player == null) {
            clearAll();
            lastWorld = null;
            return;
        }
        // Entity ids and block positions belong to one world, so keys from the previous world are
        // discarded.
        if (mc.level != lastWorld) {
            clearAll();
            lastWorld = mc.level;
        }
        long now = mc.level.getGameTime();

        // Drop stone bars long past their expiry.
        STONES.entrySet().removeIf(e -> e.getValue().expiresAt() < now - 200L);

        // Focus only runs while a sunstone tier is active.
        String currentFocus = null;
        if (com.melvinia.client.SunstoneClientState.tier() != null) {
            // The held target is checked first, so another entity crossing the ray cannot steal
            // the reading.
            currentFocus = stickyKey(mc);
            if (currentFocus == null) {
                currentFocus = focusTargetKey(mc);
            }
        }

        REMEMBERED.entrySet().removeIf(e -> e.getValue().expiresAt() < now);

        // Grace applies only when nothing at all is aimed at, and only to a started, unfinished
        // reading. Aiming at a different target switches at once. The early return freezes the
        // ticks and skips remembering progress.
        if (currentFocus == null && focusKey != null
                && com.melvinia.client.SunstoneClientState.tier() != null
                && coyote < COYOTE_TICKS && focusTicks > 0 && focusTicks < focusRequired) {
            // Brief misses don't break an unfinished reading.
            coyote++;
            return;
        }
        if (currentFocus != null && currentFocus.equals(focusKey)) {
            coyote = 0;
            focusTicks++;
            // Chime at each quarter of the reading, rising in pitch.
            if (focusTicks == focusRequired / 4
                    || focusTicks == focusRequired / 2
                    || focusTicks == focusRequired * 3 / 4) {
                // Integer division sets the marks, so a 45-tick reading chimes at 11, 22 and 33.
                // Pitch rises with progress, 1.225 at the half. A reading recalled past a mark
                // skips that chime.
                mc.player.playSound(
                        net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_HIT,
                        0.34f, 0.85f + 0.75f * focusTicks / (float) focusRequired);
            }
            // Completion chime.
            if (focusTicks == focusRequired) {
                mc.player.playSound(
                    net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.5f, 1.9f);
            }
            // Re-fire the request every second once complete - one missed window
            // must not strand the progress.
            if (focusTicks >= focusRequired && (focusTicks - focusRequired) % RETRY_TICKS == 0) {
                // Sent at focusRequired, then every 20 ticks after, for as long as the target
                // stays held.
                if (focusKey.startsWith("b:")) {
                    ClientPlayNetworking.send(new DiscoveryPayloads.DiscoverBlockRequestPayload(
                            Long.parseLong(focusKey.substring(2))));
                } else {
                    ClientPlayNetworking.send(new DiscoveryPayloads.DiscoverRequestPayload(
                            Integer.parseInt(focusKey.substring(2))));
                }
            }
        } else {
            if (focusKey != null && focusTicks > 0 && focusTicks < focusRequired) {
                // Keep the unfinished progress, keyed to the target.
                REMEMBERED.put(focusKey, new Remembered(focusTicks, now + MEMORY_TICKS));
            }
            // Dropping to no target also resets the requirement to the maximum.
            focusKey = currentFocus;
            coyote = 0;
            focusRequired = requiredTicksFor(mc, currentFocus);
            // Removing the entry consumes the recalled progress, so it is restored only once.
            var held = currentFocus == null ? null : REMEMBERED.remove(currentFocus);
            // Capped under the requirement: recall gets you close, not there.
            focusTicks = held == null ? 0 : Math.min(held.ticks(), focusRequired - 1);
        }
    }

    /** Maximum reach of the focus ray. */
    private static final double FOCUS_RANGE = 64.0;

    /** Maximum distance to a block that can be focused. */
    private static final double BLOCK_SCAN_RANGE = 8.0;

    /** Keeps the current focus while its target stays valid and near the look ray. */
    private static String stickyKey(Minecraft mc) {
        if (focusKey == null || mc.level == null) return null;
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        Vec3 eye = cam.getEyePosition(1.0f);
        Vec3 look = cam.getViewVector(1.0f);
        RevealTier sense = com.melvinia.client.SunstoneClientState.tier();
        // Without a tier the range is 0, so no entity focus can hold.
        double localRange = sense == null ? 0.0 : sense.localRadius();
        Vec3 anchor;
        if (focusKey.startsWith("e:")) {
            Entity e = mc.level.getEntity(Integer.parseInt(focusKey.substring(2)));
            if (e == null || !e.isAlive() || e.isSpectator() || !scannable(e)) return null;
            // Entities are judged by their mid-height point.
            anchor = e.position().add(0.0, e.getBbHeight() / 2.0, 0.0);
            if (eye.distanceToSqr(anchor) > localRange * localRange) return null;
        } else if (focusKey.startsWith("b:")) {
            net.minecraft.core.BlockPos pos =
                    net.minecraft.core.BlockPos.of(Long.parseLong(focusKey.substring(2)));
            net.minecraft.world.item.Item item =
                    mc.level.getBlockState(pos).getBlock().asItem();
            if (item == Items.AIR || !DiscoveryGraph.isScannable(item)
                    || !blockStillUnknown(item)) {
                return null;
            }
            if (eye.distanceToSqr(Vec3.atCenterOf(pos)) > BLOCK_SCAN_RANGE * BLOCK_SCAN_RANGE) return null;
            anchor = Vec3.atCenterOf(pos);
        } else {
            return null;
        }
        // There is no block occlusion test here, so a held target keeps focus while it stays near
        // the ray.
        Vec3 toward = anchor.subtract(eye);
        double along = toward.dot(look);
        // along is the distance along the look ray, so the target must lie in front and within 64
        // blocks. The slack below allows 1.57 blocks off the ray at 8 along and 3.81 at 64.
        if (along < 0.0 || along > FOCUS_RANGE) return null;
        // Perpendicular distance to the look-ray, with a touch of slack that
        // grows with distance.
        if (toward.subtract(look.scale(along)).length() > 1.25 + along * 0.04) return null;
        return focusKey;
    }

    private static String focusTargetKey(Minecraft mc) {
        Entity cam = mc.getCameraEntity() != null ? mc.getCameraEntity() : mc.player;
        Vec3 eye = cam.getEyePosition(1.0f);
        Vec3 look = cam.getViewVector(1.0f);
        Vec3 end = eye.add(look.scale(FOCUS_RANGE));
        // Without a tier the entity reach is zero.
        RevealTier sense = com.melvinia.client.SunstoneClientState.tier();
        double localRange = sense == null ? 0.0 : sense.localRadius();
        double localRangeSq = localRange * localRange;

        // Entities behind the first block hit are occluded.
        HitResult blockHit = cam.pick(FOCUS_RANGE, 1.0f, false);
        double blockDistSq = blockHit.getType() == HitResult.Type.BLOCK
                ? blockHit.getLocation().distanceToSqr(eye)
                : FOCUS_RANGE * FOCUS_RANGE;

        Entity best = null;
        double bestDist = Double.MAX_VALUE;
        var area = cam.getBoundingBox().expandTowards(look.scale(FOCUS_RANGE)).inflate(1.5);
        for (Entity e : mc.level.getEntities(cam, area,
                c -> !c.isSpectator() && c.isAlive() && scannable(c))) {
            // Items get a tighter hull than other entities.
            boolean item = e instanceof ItemEntity;
            double inflate = item ? 0.35 : 0.5;
            var clip = e.getBoundingBox().inflate(inflate).clip(eye, end);
            if (clip.isEmpty()) continue;
            double d = clip.get().distanceToSqr(eye);
            // Entities beyond the tier's radius cannot be focused, even when nearer than the
            // block.
            if (d > localRangeSq) continue;
            // Items win near-ties against the block behind them.
            double slack = item ? 1.5 : 0.0;
            // Distances are squared. The 1.5 slack lets a dropped item lying on the struck block
            // win over it.
            if (d <= blockDistSq + slack && d < bestDist) {
                bestDist = d;
                best = e;
            }
        }
        // The nearest qualifying entity always beats the block.
        if (best != null) return entityKey(best.getId());

        // Otherwise focus the block being aimed at.
        if (blockHit instanceof BlockHitResult bhr
                && blockHit.getType() == HitResult.Type.BLOCK
                && Vec3.atCenterOf(bhr.getBlockPos()).distanceToSqr(eye)
                        <= BLOCK_SCAN_RANGE * BLOCK_SCAN_RANGE) {
            net.minecraft.world.item.Item item =
                    mc.level.getBlockState(bhr.getBlockPos()).getBlock().asItem();
            if (item != Items.AIR && DiscoveryGraph.isScannable(item)
                    && blockStillUnknown(item)) {
                return "b:" + bhr.getBlockPos().asLong();
            }
        }
        return null;
    }

    /**
     * A known block has no bar - unless the discovery mirror is suspect, in which
     * case it stays focusable so it can be rechecked.
     */
    private static boolean blockStillUnknown(net.minecraft.world.item.Item item) {
        return !ClientDiscoveryState.knowsItem(item)
                || com.melvinia.client.SunstoneClientState.discoveryMirrorSuspect();
    }

    private static boolean scannable(Entity e) {
        // Defers to the entities the server reported as scannable.
        return com.melvinia.client.SunstoneClientState.serverScannable(e.getId());
    }
}
