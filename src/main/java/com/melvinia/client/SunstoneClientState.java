/*
 * Keeps the client-side reveal state for the handheld lens and for beacons, and merges both into
 * one view for the renderers. Each tick, tick() works out the raised or lingering lens tier, asks
 * the server for snapshots at an interval, steps a locally tracked lens light and scans nearby
 * entities. Server data arrives through accept, acceptBeacon, acceptLight, acceptStalkerEvent and
 * acceptBlackSun. Handheld data expires when snapshots stop coming, and beacons expire when they
 * are not refreshed. rebuildMergedView then fills nearby, READINGS and sites, which renderers read
 * through the static getters. All state is static and shared, and clear() wipes it and resets the
 * renderers.
 */
package com.melvinia.client;

import com.melvinia.client.render.ClassicScanRenderer;
import com.melvinia.client.render.DiscoveryReticleRenderer;
import com.melvinia.client.render.FairyFlock;
import com.melvinia.client.render.OreFlameRenderer;
import com.melvinia.client.render.StalkerRenderer;
import com.melvinia.client.render.SunStareRenderer;
import com.melvinia.client.render.SunstoneRevealRenderer;
import com.melvinia.client.render.VeilmarkRenderer;
import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.network.StalkerEventPayload;
import com.melvinia.network.SunstoneBeaconPayload;
import com.melvinia.network.SunstoneRevealPayload;
import com.melvinia.network.SunstoneRevealRequestPayload;
import com.melvinia.platform.fabric.client.networking.v1.ClientPlayNetworking;
import com.melvinia.reveal.BlackSun;
import com.melvinia.reveal.Clarity;
import com.melvinia.reveal.PhantomStalker;
import com.melvinia.reveal.RevealScan;
import com.melvinia.reveal.RevealSite;
import com.melvinia.reveal.RevealTier;
import com.melvinia.reveal.RevealingItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * клиентское состояние прозрения. два источника данных - ручная линза и маяки
 * ({@link #BEACONS}), которые каждый тик сливаются в общий вид для рендера.
 */
public final class SunstoneClientState {

    /** как часто просить у сервера свежий снимок для ручной линзы. */
    private static final int REQUEST_INTERVAL_TICKS = 20;

    /** сколько тиков без свежего снимка держать ручные данные. */
    private static final long DATA_TTL_TICKS = 100L;

    /** высота звона при первой находке. */
    private static final float BLOOM_CHIME_PITCH = 0.55F;

    /** сколько тиков маяк живёт без обновления. */
    private static final long BEACON_TTL_TICKS = 60L;

    /** как часто перечитывать сущности в объёме маяков. */
    private static final int BEACON_SCAN_INTERVAL_TICKS = 4;

    /** расхождение, после которого серверный свет заменяет локальный. */
    private static final double SNAP_TOLERANCE = 2.0;

    /**
     * center is the middle of the origin block, readings are keyed by entity id, and tick is the
     * game time the payload arrived, which expireBeacons measures its age from.
     */
    private record Beacon(Vec3 center, double radius, Map<Integer, RevealScan.MobReading> readings, long tick) {}

    /**
     * Keyed by the immutable origin, so a repeated payload for the same block replaces the old
     * beacon and renews its tick.
     */
    private static final Map<BlockPos, Beacon> BEACONS = new HashMap<>();
    /**
     * Refreshed at most once every BEACON_SCAN_INTERVAL_TICKS; between scans the previous list is
     * reused.
     */
    private static List<Entity> beaconNearby = List.of();
    /**
     * Long.MIN_VALUE forces a scan on the next tick that has beacons.
     */
    private static long lastBeaconScanTick = Long.MIN_VALUE;

    /** слитый вид обоих источников. */
    private static List<Entity> nearby = List.of();
    /**
     * Rebuilt every active tick from beacon readings, and hand readings overwrite those with the
     * same id.
     */
    private static final Map<Integer, RevealScan.MobReading> READINGS = new HashMap<>();

    /**
     * Empty whenever there is no lens tier, even if beacons are active.
     */
    private static List<RevealSite> sites = List.of();

    /** тир поднятой (или ещё не опущенной) линзы. null - линзы нет. */
    private static @Nullable RevealTier handTier;

    /**
     * Capped at 16 entries by acceptStalkerEvent and emptied by drainStalkerEvents or by clearing.
     */
    private static final ArrayDeque<StalkerEventPayload> STALKER_EVENTS = new ArrayDeque<>();

    /**
     * Long.MIN_VALUE in these tick fields means "never", and the checks test for it before doing
     * any subtraction.
     */
    private static long lastRequestTick = Long.MIN_VALUE;
    private static long lastDataTick = Long.MIN_VALUE;

    /**
     * Long.MIN_VALUE means no black sun; disconnecting resets it, but clear() does not.
     */
    private static long blackSunStart = Long.MIN_VALUE;

    /** тик первой находки после пустоты, {@code Long.MIN_VALUE} - находок нет. */
    private static long veilBloomStart = Long.MIN_VALUE;
    /**
     * Game time of the previous tick, used to detect the world clock moving backwards.
     */
    private static long lastTick = Long.MIN_VALUE;

    private static @Nullable ResourceKey<Level> dimension;
    /**
     * Unlike dimension, clear() never resets this, so a dimension switch is still detected after a
     * clear.
     */
    private static ResourceKey<Level> seenDimension;

    /** последний поднятый тир, держится, пока линза ещё опускается. */
    private static RevealTier lingerTier;

    /**
     * Compared with the current raise state to find the tick on which the lens goes up.
     */
    private static boolean raisedLastTick;

    private SunstoneClientState() {}

    public static long veilBloomStart() {
        return veilBloomStart;
    }

    public static @Nullable RevealTier tier() {
        return handTier;
    }

    /**
     * Stays true while a lens tier is held or lingering, or while any unexpired beacon remains;
     * tick clears everything once it turns false.
     */
    public static boolean isActive() {
        return handTier != null || !BEACONS.isEmpty();
    }

    public static List<RevealSite> sites() {
        return sites;
    }

    /**
     * множитель непрозрачности контуров. внутри маяка и без линзы в руке - полный,
     * иначе по текущему свету линзы относительно максимума её тира.
     */
    public static float clarityMul() {
        if (handTier == null) return 1f;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 1f;
        Vec3 eye = mc.player.position();
        // Standing inside any beacon sphere gives full opacity; squared distances avoid a square
        // root.
        for (Beacon b : BEACONS.values()) {
            if (eye.distanceToSqr(b.center()) <= b.radius() * b.radius()) return 1f;
        }
        // The tier can linger after the lens is lowered, and without a revealing item in use the
        // outline stays full.
        if (!(mc.player.getUseItem().getItem() instanceof RevealingItem)) return 1f;
        long gameTime = mc.level != null ? mc.level.getGameTime() : 0L;

        // Clamped to [0,1]; for example, a light of 30 against a tier maximum of 60 gives 0.5.
        return Math.max(0f, Math.min(1f, (float) liveLight() / Clarity.max(handTier)));
    }

    public static @Nullable RevealTier oreSightTier() {
        return handTier;
    }

    /**
     * Null when the last accepted snapshot gave no worth for this id.
     */
    public static @Nullable Float worth(int entityId) {
        return HAND_WORTHS.get(entityId);
    }

    /**
     * Null when neither beacons nor the hand snapshot have a reading for the id.
     */
    public static RevealScan.MobReading reading(int entityId) {
        return READINGS.get(entityId);
    }

    public static boolean serverScannable(int entityId) {
        return HAND_SCANNABLE.contains(entityId);
    }

    /** дайджест открытий от сервера не совпал с клиентским. */
    private static boolean discoverySuspect;

    /**
     * Together with the interval below, this throttles resync requests to one per 40 ticks while
     * digests keep disagreeing.
     */
    private static long lastResyncRequestTick = Long.MIN_VALUE;

    private static final long RESYNC_REQUEST_INTERVAL_TICKS = 40L;

    /**
     * These three are cleared and refilled on each accepted snapshot, so ids missing from a
     * payload disappear.
     */
    private static final Map<Integer, RevealScan.MobReading> HAND_READINGS = new HashMap<>();
    private static final Map<Integer, Float> HAND_WORTHS = new HashMap<>();
    private static final Set<Integer> HAND_SCANNABLE = new HashSet<>();

    private static List<RevealSite> handSites = List.of();

    private static List<Entity> handNearby = List.of();
    private static List<PhantomStalker.SpecterState> stalkerSpecters = List.of();
    /**
     * Set to false by any stalker event; reset to true only by snapshots, expiry or dropping the
     * handheld data.
     */
    private static boolean stalkerSafe = true;

    /** растёт с каждым принятым или сброшенным набором призраков. */
    private static int stalkerSyncSerial;

    /** локально ведомый свет линзы, {@code < 0} - ещё не задан. */
    private static double liveLight = -1;

    /**
     * With no local value, no player, or no item in use, it falls back to the effective light of
     * the item in use, or 0 if that item is not a revealing item; otherwise it floors the local
     * value, so 12.7 gives 12.
     */
    public static int liveLight() {
        Minecraft mc = Minecraft.getInstance();
        if (liveLight < 0 || mc.player == null || !mc.player.isUsingItem()) {
            ItemStack use = mc.player == null ? ItemStack.EMPTY : mc.player.getUseItem();

            RevealTier useTier = use.getItem() instanceof RevealingItem revealing ? revealing.revealTier() : null;

            return useTier == null ? 0 : Clarity.effective(use, useTier, mc.level != null ? mc.level.getGameTime() : 0L);
        }
        return (int) Math.floor(liveLight);
    }

    /**
     * Server light replaces the local value only while a revealing item is in use and the gap
     * exceeds SNAP_TOLERANCE; with a local 10.5, a server value of 12 is ignored and 13 snaps.
     * Negative values are ignored.
     */
    public static void acceptLight(int light) {
        Minecraft mc = Minecraft.getInstance();
        boolean using = mc.player != null && mc.player.isUsingItem()
                && mc.player.getUseItem().getItem() instanceof RevealingItem;
        if (light >= 0 && using && Math.abs(liveLight - light) > SNAP_TOLERANCE) {
            liveLight = light;
        }
    }

    public static float blackSunCoverage(Level level) {
        if (blackSunStart == Long.MIN_VALUE) return 0f;
        // Coverage depends only on the ticks elapsed since the server-sent start.
        return BlackSun.coverage(level.getGameTime() - blackSunStart);
    }

    public static boolean blackSunUp(Level level) {
        return blackSunStart != Long.MIN_VALUE && BlackSun.running(blackSunStart, level.getGameTime());
    }

    public static void acceptBlackSun(long startTick) {
        blackSunStart = startTick;
    }

    /**
     * Returns a copy and empties the queue, so each event reaches only one caller.
     */
    public static List<StalkerEventPayload> drainStalkerEvents() {
        if (STALKER_EVENTS.isEmpty()) return List.of();
        List<StalkerEventPayload> out = new ArrayList<>(STALKER_EVENTS);
        STALKER_EVENTS.clear();
        return out;
    }

    public static boolean discoveryMirrorSuspect() {
        return discoverySuspect;
    }

    public static List<PhantomStalker.SpecterState> stalkerSpecters() {
        // Without a lens the specters are hidden but kept, so a lingering tier still shows them.
        return handTier != null ? stalkerSpecters : List.of();
    }

    public static boolean stalkerSafe() {
        return stalkerSafe;
    }

    public static int stalkerSyncSerial() {
        return stalkerSyncSerial;
    }

    /**
     * Ignored without a lens. Kind 0 becomes status 1, kind 1 becomes 2, and anything else becomes
     * 3. A known specter is replaced in place and an unknown one is appended. A new list is built,
     * so lists handed out earlier stay unchanged. Once 16 events are queued, further events are
     * dropped from the queue but still update the specters.
     */
    public static void acceptStalkerEvent(StalkerEventPayload ev) {
        if (handTier == null) return;
        int status = switch (ev.kind()) {
            case 0 -> 1;
            case 1 -> 2;
            default -> 3;
        };
        boolean known = false;
        List<PhantomStalker.SpecterState> next = new ArrayList<>(stalkerSpecters.size() + 1);
        for (PhantomStalker.SpecterState s : stalkerSpecters) {
            if (s.id() == ev.specter()) {
                known = true;
                next.add(new PhantomStalker.SpecterState(s.id(), status, ev.progress(), ev.bearing()));
            } else next.add(s);
        }
        if (!known) next.add(new PhantomStalker.SpecterState(ev.specter(), status, ev.progress(), ev.bearing()));
        stalkerSpecters = next;
        stalkerSafe = false;
        if (STALKER_EVENTS.size() < 16) STALKER_EVENTS.addLast(ev);
    }

    public static List<Entity> nearby() {
        return nearby;
    }

    /**
     * Ignored without a lens, so a snapshot arriving after the lens is fully lowered changes
     * nothing.
     */
    public static void accept(SunstoneRevealPayload payload, long gameTime) {
        if (handTier == null) return;
        handSites = payload.sites();
        HAND_READINGS.clear();
        for (RevealScan.MobReading r : payload.readings()) HAND_READINGS.put(r.entityId(), r);
        HAND_WORTHS.clear();
        for (RevealScan.ItemWorth w : payload.worths()) HAND_WORTHS.put(w.entityId(), w.value());
        HAND_SCANNABLE.clear();
        HAND_SCANNABLE.addAll(payload.scannable());
        boolean digestMatches = payload.discoveryDigest() == ClientDiscoveryState.digest();
        discoverySuspect = !digestMatches;
        // A mismatch asks for a resync immediately the first time, and then only after 40 ticks;
        // for example, a request at 100 blocks one at 120 but allows one at 140. A game time
        // earlier than the last request also allows one, so a clock that moved back cannot stall
        // requests.
        if (!digestMatches
                && (lastResyncRequestTick == Long.MIN_VALUE
                || gameTime - lastResyncRequestTick >= RESYNC_REQUEST_INTERVAL_TICKS
                || gameTime < lastResyncRequestTick)) {
            lastResyncRequestTick = gameTime;
            ClientPlayNetworking.send(new DiscoveryPayloads.DiscoveryResyncRequestPayload());
        }
        stalkerSpecters = payload.specters();
        stalkerSafe = payload.stalkerSafe();
        // Bumped so that consumers can tell a new specter set has arrived.
        stalkerSyncSerial++;
        // Starts the DATA_TTL_TICKS window that tick uses to expire this snapshot.
        lastDataTick = gameTime;
    }

    public static void acceptBeacon(SunstoneBeaconPayload payload, long now) {
        Map<Integer, RevealScan.MobReading> byId = new HashMap<>();
        for (RevealScan.MobReading r : payload.readings()) byId.put(r.entityId(), r);
        BEACONS.put(
                payload.origin().immutable(),
                new Beacon(Vec3.atCenterOf(payload.origin()), payload.radius(), byId, now));
        /* новый маяк перечитываем на ближайшем тике. */
        lastBeaconScanTick = Long.MIN_VALUE;
    }

    /**
     * Beyond clear(), disconnecting also drops the black sun and the terrain and classic-scan
     * caches.
     */
    public static void onDisconnect() {
        blackSunStart = Long.MIN_VALUE;
        clear();
        TerrainIndex.reset();
        ClassicScanRenderer.reset();
    }

    /**
     * Resets every field except blackSunStart, seenDimension, lastTick, stalkerSafe,
     * stalkerSyncSerial and lastResyncRequestTick, and resets the six renderers.
     */
    public static void clear() {
        handTier = null;
        lingerTier = null;
        raisedLastTick = false;
        handSites = List.of();
        HAND_READINGS.clear();
        HAND_WORTHS.clear();
        HAND_SCANNABLE.clear();
        discoverySuspect = false;
        handNearby = List.of();
        stalkerSpecters = List.of();
        STALKER_EVENTS.clear();
        liveLight = -1;
        lastRequestTick = Long.MIN_VALUE;
        lastDataTick = Long.MIN_VALUE;
        BEACONS.clear();
        beaconNearby = List.of();
        lastBeaconScanTick = Long.MIN_VALUE;
        veilBloomStart = Long.MIN_VALUE;
        VeilmarkRenderer.reset();
        SunstoneRevealRenderer.reset();
        OreFlameRenderer.reset();
        StalkerRenderer.reset();
        SunStareRenderer.reset();
        DiscoveryReticleRenderer.reset();
        nearby = List.of();
        READINGS.clear();
        sites = List.of();
        dimension = null;
    }

    public static void tick(Minecraft mc) {
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) {
            // Clears only when something is active, so renderers are not reset on every tick while
            // out of a world.
            if (isActive()) clear();
            return;
        }

        /* смена измерения сбрасывает всё накопленное. */
        ResourceKey<Level> dimNow = level.dimension();
        // Terrain and classic-scan caches are reset only here and on disconnect, not by clear().
        if (seenDimension != null && !seenDimension.equals(dimNow)) {
            clear();
            TerrainIndex.reset();
            ClassicScanRenderer.reset();
        }
        dimension = dimNow;
        seenDimension = dimNow;

        long now = level.getGameTime();
        /* время мира откатилось назад - сдвигаем начало вспышки на тот же шаг. */
        if (veilBloomStart != Long.MIN_VALUE && lastTick != Long.MIN_VALUE && now < lastTick) {
            // This keeps the elapsed bloom time the same; for example, with a bloom start of 500,
            // a last tick of 600 and a current tick of 550, the start moves to 450 and 100 ticks
            // still appear to have passed.
            veilBloomStart -= lastTick - now;
        }
        lastTick = now;

        RevealTier tier = RevealingItem.raisedTier(player);
        boolean has = tier != null;
        if (has) {
            lingerTier = tier;
        } else if (lingerTier != null && RevealRaise.lingering()) {
            tier = lingerTier;
        } else {
            lingerTier = null;
        }
        boolean wasActive = handTier != null;
        handTier = tier;
        boolean freshRaise = has && !raisedLastTick;
        raisedLastTick = has;
        // Raising again while still lingering resets the request timer and gives the existing
        // snapshot a fresh TTL instead of letting it expire at once.
        if (freshRaise && wasActive) {
            lastRequestTick = Long.MIN_VALUE;
            lastDataTick = now;
        }
        if (freshRaise) {
            FairyFlock.onLensRaised();
            /* подъём линзы стоит света. */
            ItemStack held = player.getUseItem();
            if (held.getItem() instanceof RevealingItem) {
                // The raise cost is taken from the effective light and floored at 0; for example,
                // 50 minus 8 gives 42.
                liveLight = Math.max(
                        0,
                        Clarity.effective(held, tier, now)
                                - Clarity.raiseCost(tier, Clarity.inOpenDay(level, player)));
            }
        }

        if (tier == null) {
            // clearHandheld runs once, on the tick the tier disappears; beacons survive it.
            if (wasActive) clearHandheld();
        } else {
            /* слишком давно не было снимка - гасим ручные данные. */
            if (lastDataTick != Long.MIN_VALUE && now - lastDataTick > DATA_TTL_TICKS) {
                handSites = List.of();
                HAND_READINGS.clear();
                HAND_WORTHS.clear();
                HAND_SCANNABLE.clear();
                stalkerSpecters = List.of();
                stalkerSyncSerial++;
                stalkerSafe = true;
                lastDataTick = Long.MIN_VALUE;
            }
            /* свежеподнятая линза спрашивает сразу, дальше - по интервалу. */
            if (has
                    && (freshRaise
                    || lastRequestTick == Long.MIN_VALUE
                    || now < lastRequestTick
                    || now - lastRequestTick >= REQUEST_INTERVAL_TICKS)) {
                if (mc.getConnection() != null) {
                    ClientPlayNetworking.send(SunstoneRevealRequestPayload.INSTANCE);
                }
                // This is recorded even when there is no connection, so the next attempt waits the
                // full interval.
                lastRequestTick = now;
            }
            boolean stare = has && Clarity.staringAtSun(level, player);
            boolean openDay = has && Clarity.inOpenDay(level, player);
            if (has) {
                // Seeded from the item's effective light when unset, then stepped by staring at
                // the sun and being in open day.
                if (liveLight < 0) liveLight = Clarity.effective(player.getUseItem(), tier, now);
                liveLight = Clarity.step(liveLight, stare, openDay, tier);
            }
            // The hand scan runs every tick with the tier's local radius, and during a linger it
            // is centered on the player.
            handNearby = RevealScan.entitiesNear(level, player.position(), tier.localRadius(), player, SunstoneClientState::drawable);
        }

        // Beacons expire before the scan so that stale volumes are not searched.
        expireBeacons(now);
        if (BEACONS.isEmpty()) {
            beaconNearby = List.of();
        } else if (lastBeaconScanTick == Long.MIN_VALUE
                || now < lastBeaconScanTick
                || now - lastBeaconScanTick >= BEACON_SCAN_INTERVAL_TICKS) {
            beaconNearby = scanBeacons(level, player);
            lastBeaconScanTick = now;
        }

        // Reached when the lens has gone and the last beacon has just expired, so everything is
        // wiped, including the renderers.
        if (!isActive()) {
            clear();
            return;
        }

        rebuildMergedView();

        /* вспышка и звон - только на первой находке после пустоты. */
        if (sites.isEmpty()) {
            veilBloomStart = Long.MIN_VALUE;
        } else if (veilBloomStart == Long.MIN_VALUE) {
            veilBloomStart = now;
            player.playSound(SoundEvents.AMETHYST_BLOCK_CHIME, 0.9f, BLOOM_CHIME_PITCH);
            player.playSound(SoundEvents.AMETHYST_BLOCK_RESONATE, 0.7f, 0.70000005f);
        }
    }

    private static void clearHandheld() {
        handSites = List.of();
        HAND_READINGS.clear();
        HAND_WORTHS.clear();
        HAND_SCANNABLE.clear();
        handNearby = List.of();
        stalkerSpecters = List.of();
        stalkerSyncSerial++;
        stalkerSafe = true;
        STALKER_EVENTS.clear();
        lastRequestTick = Long.MIN_VALUE;
        lastDataTick = Long.MIN_VALUE;
        liveLight = -1;
    }

    private static void expireBeacons(long now) {
        Iterator<Map.Entry<BlockPos, Beacon>> it = BEACONS.entrySet().iterator();
        while (it.hasNext()) {
            long placed = it.next().getValue().tick();
            // Removes beacons more than 60 ticks old and any stamped in the future; placed at 200,
            // a beacon is kept at 260 and removed at 261.
            if (now < placed || now - placed > BEACON_TTL_TICKS) it.remove();
        }
    }

    /** сущности в объёме всех маяков, без повторов. */
    private static List<Entity> scanBeacons(ClientLevel level, LocalPlayer player) {
        List<Entity> out = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Beacon b : BEACONS.values()) {
            for (Entity e : RevealScan.entitiesNear(
                    level,
                    b.center(),
                    b.radius(),
                    player,
                    candidate -> drawable(candidate) || b.readings().containsKey(candidate.getId()))) {
                if (seen.add(e.getId())) out.add(e);
            }
        }
        return out;
    }

    /** невидимая сущность или сущность, о которой есть данные. */
    private static boolean drawable(Entity e) {
        return e.isInvisible()
                || HAND_READINGS.containsKey(e.getId())
                || HAND_WORTHS.containsKey(e.getId())
                || READINGS.containsKey(e.getId());
    }

    /** сливает ручной и маячный источники в общий вид. */
    private static void rebuildMergedView() {
        // If one source is empty, the other list object is reused as is; otherwise hand entities
        // come first, then beacon entities, without duplicate ids.
        if (beaconNearby.isEmpty()) {
            nearby = handNearby;
        } else if (handNearby.isEmpty()) {
            nearby = beaconNearby;
        } else {
            List<Entity> out = new ArrayList<>(handNearby.size() + beaconNearby.size());
            Set<Integer> seen = new HashSet<>();
            for (Entity e : handNearby) if (seen.add(e.getId())) out.add(e);
            for (Entity e : beaconNearby) if (seen.add(e.getId())) out.add(e);
            nearby = out;
        }
        READINGS.clear();
        // BEACONS is a HashMap, so when beacons share an id, the reading that wins follows its
        // unspecified iteration order.
        for (Beacon b : BEACONS.values()) READINGS.putAll(b.readings());
        /* ручные чтения перекрывают маячные. */
        READINGS.putAll(HAND_READINGS);
        sites = handTier != null ? handSites : List.of();
    }
}
