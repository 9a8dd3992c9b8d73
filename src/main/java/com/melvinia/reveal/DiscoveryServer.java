/*
 * Serves discovery for each player on the server: scan requests for entities and blocks, resync
 * requests, and rebuilds on join and after data reloads. A scan checks that a revealing item is
 * raised and that the target is in range, then records the discovery. Items spread to what they
 * unlock; mobs count on their own. Each new discovery pays essence and experience through
 * DiscoveryPay and climbs the worth milestones, and a sync payload goes to the client. Any scan
 * that finds nothing new sends the full set instead, so the client's view is corrected without
 * payment.
 */
package com.melvinia.reveal;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.network.DiscoveryPayloads;
import com.melvinia.numen.Numen;
import com.melvinia.platform.fabric.event.lifecycle.v1.ServerLifecycleEvents;
import com.melvinia.platform.fabric.networking.v1.PayloadTypeRegistry;
import com.melvinia.platform.fabric.networking.v1.ServerPlayConnectionEvents;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.practice.PlayerPracticeData;
import com.melvinia.practice.PracticeGraphManager;
import com.melvinia.practice.PracticeNetworking;
import com.melvinia.practice.PracticeNode;
import com.melvinia.util.AdvancementHelper;
import com.melvinia.value.MobValue;
import com.melvinia.value.ValueTables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * C2S handling + sync for discovery (server-side).
 *
 * <p>Handles scan and resync requests, pays for new discoveries, and sends the discovered
 * items (the forward closure of the seeds over {@link DiscoveryGraph#propagate}) and mobs
 * to the client.</p>
 */
public final class DiscoveryServer {
    private DiscoveryServer() {
    }

    /** Slack for server range checks: client and server entity positions skew by lag. */
    private static final double RANGE_SLACK = 8.0;
    /**
     * Fixed radius for block scans, measured from the eyes, independent of the reveal tier.
     */
    private static final double BLOCK_SCAN_RANGE = 8.0;

    /**
     * Must run before any of these payloads are sent or received, since it registers both their
     * codecs and their receivers.
     */
    public static void register() {
        PayloadTypeRegistry.playC2S().register(DiscoveryPayloads.DiscoverRequestPayload.ID,
                DiscoveryPayloads.DiscoverRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DiscoveryPayloads.DiscoverBlockRequestPayload.ID,
                DiscoveryPayloads.DiscoverBlockRequestPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(DiscoveryPayloads.DiscoveryResyncRequestPayload.ID,
                DiscoveryPayloads.DiscoveryResyncRequestPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(DiscoveryPayloads.DiscoverySyncPayload.ID,
                DiscoveryPayloads.DiscoverySyncPayload.CODEC);

        // Each receiver hands its work to the server thread. The handlers touch the world, the
        // player data and the unsynchronized LAST_RESYNC map there.
        ServerPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.DiscoverRequestPayload.ID,
                (payload, context) -> context.server().execute(
                        () -> handle(context.player(), payload.entityId())));
        ServerPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.DiscoverBlockRequestPayload.ID,
                (payload, context) -> context.server().execute(
                        () -> handleBlock(context.player(), payload.pos())));
        ServerPlayNetworking.registerGlobalReceiver(DiscoveryPayloads.DiscoveryResyncRequestPayload.ID,
                (payload, context) -> context.server().execute(
                        () -> handleResync(context.player())));

        // Order matters: rebuild refills the live discovered set from seeds, so syncFull sent
        // first would ship an empty or stale set. Milestones are re-granted last.
        ServerPlayConnectionEvents.JOIN.register(
                (handler, sender, server) -> {
                    rebuild(handler.getPlayer());
                    syncFull(handler.getPlayer());
                    climbFromMemory(handler.getPlayer());
                });
        // After a successful data reload, rebuild and re-sync everyone.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resourceManager, success) -> {
            // A failed reload leaves the old data in place, so nothing is rebuilt.
            if (!success) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                rebuild(player);
                syncFull(player);
            }
        });
    }

    /** Minimum game ticks between two client-requested full syncs to one player. */
    private static final long MIN_RESYNC_INTERVAL_TICKS = 40L;

    /** Last full-sync tick per player, rate-limiting client-initiated resyncs. */
    private static final Map<UUID, Long> LAST_RESYNC = new HashMap<>();

    /**
     * Drops every cooldown, so the next resync request from any player is served at once.
     */
    public static void clearAll() {
        LAST_RESYNC.clear();
    }

    // A client can spam the resync request, each one re-sending the whole discovery set;
    // throttle it per player.
    private static void handleResync(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long last = LAST_RESYNC.get(player.getUUID());
        // Served only if 40 or more ticks have passed. For example, last=100 and now=130 is
        // ignored, while now=140 is served. If the game time is lower than the stored tick, the
        // throttle is skipped and the request is served.
        if (last != null && now >= last && now - last < MIN_RESYNC_INTERVAL_TICKS) return;
        LAST_RESYNC.put(player.getUUID(), now);
        syncFull(player);
    }

    /** Clears a player's resync cooldown. */
    public static void forget(UUID playerId) {
        // Removing the entry means this player's next resync is not throttled.
        LAST_RESYNC.remove(playerId);
    }

    private static void handle(ServerPlayer player, int entityId) {
        RevealTier tier = RevealingItem.raisedTier(player);
        if (tier == null) return; // no raised revealing item: requests fail
        Entity entity = player.level().getEntity(entityId);
        if (entity == null || entity.isRemoved()) return;
        // Squared distances avoid a square root. With a local radius of 16, the limit is (16+8)^2
        // = 576.
        if (player.distanceToSqr(entity) > Math.pow(tier.localRadius() + RANGE_SLACK, 2)) return;

        // Dropped items discover the item they carry. Other non-living entities are ignored
        // without a reply.
        if (entity instanceof ItemEntity drop) {
            grantItem(player, drop.getItem().getItem());
        } else if (entity instanceof LivingEntity living) {
            grantMob(player, living);
        }
    }

    private static void handleBlock(ServerPlayer player, long packedPos) {
        if (RevealingItem.raisedTier(player) == null) return; // no raised revealing item: requests fail
        BlockPos pos = BlockPos.of(packedPos);
        // Eye position to block center, squared. Past 8 blocks, or at 64 squared, the request is
        // dropped silently.
        if (player.getEyePosition().distanceToSqr(Vec3.atCenterOf(pos)) > BLOCK_SCAN_RANGE * BLOCK_SCAN_RANGE) return;
        var state = player.level().getBlockState(pos);
        if (state.isAir()) return;
        grantItem(player, state.getBlock().asItem());
    }

    /** Discovers a scanned item and everything it unlocks; a scan that finds nothing new re-syncs. */
    private static void grantItem(ServerPlayer player, Item item) {
        PlayerPracticeData data = data(player);
        // A failed scan pays nothing. The full sync lets a client that optimistically marked the
        // item discovered fall back to the server's set.
        if (!DiscoveryGraph.isScannable(item) || data.isDiscovered(item)) {
            syncFull(player); // the attempt failed; re-assert the real set
            return;
        }
        // The scanned item is stored as a seed. rebuild later regrows the discovered set from
        // these seeds alone.
        data.scan(BuiltInRegistries.ITEM.getKey(item));
        AdvancementHelper.grant(player, "book/scanned_things", "scanned");
        // Spreads from the scanned item into the live discovered set. The returned list is treated
        // as the items this scan newly unlocked, and each one is paid and reported below.
        List<Item> newly = DiscoveryGraph.propagate(data.discoveredItemsLive(), List.of(item),
                player.level().getServer().registryAccess());
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.9F, 1.4F);
        List<Integer> earned = new ArrayList<>(newly.size() + 1);
        List<Integer> newIds = new ArrayList<>(newly.size());
        // Raw registry ids are what the payload carries, with the scanned item first in the earned
        // list.
        int itemId = BuiltInRegistries.ITEM.getId(item);
        earned.add(itemId);
        // The scanned item pays its capped worth...
        double worth = Numen.ofStack(new ItemStack(item)).orElse(0);
        // Milestones see the uncapped worth, so a very valuable item can reach the 9000 milestone
        // even though its payout is capped on the next line.
        climbLadder(player, worth);
        worth = DiscoveryPay.capItemWorth(worth);
        int[] essence = DiscoveryPay.roll(worth);
        // Experience uses the capped worth. With the fallback cap of 200, that is at most 2 points
        // per item.
        int xp = DiscoveryPay.xpFor(worth);
        // ...and so does every item the scan unlocked.
        for (Item unlocked : newly) {
            int id = BuiltInRegistries.ITEM.getId(unlocked);
            earned.add(id);
            newIds.add(id);
            double w = DiscoveryPay.capItemWorth(
                    Numen.ofStack(new ItemStack(unlocked)).orElse(0));
            essence = DiscoveryPay.add(essence, DiscoveryPay.roll(w));
            xp += DiscoveryPay.xpFor(w);
        }
        // Folding after all rolls are summed lets small tiers combine. For example, 5 lesser from
        // the scan plus 6 from unlocks gives 11, which becomes 1 pure and 2 lesser.
        essence = DiscoveryPay.fold(essence);
        DiscoveryPay.give(player, essence);
        if (xp > 0) player.giveExperiencePoints(xp);
        // A partial (non-full) sync: the creature-measure fields are left empty or zero, and the
        // folded essence and experience are reported as paid.
        ServerPlayNetworking.send(player, new DiscoveryPayloads.DiscoverySyncPayload(false,
                earned, itemId, newIds, mobList(data),
                "", List.of(), 0, (byte) 2, 0, 0, false, 0, 0, "",
                essence[0], essence[1], essence[2], xp));
    }

    private static void grantMob(ServerPlayer player, LivingEntity mob) {
        PlayerPracticeData data = data(player);
        var typeId = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        // discoverMob answers false when the type was already known, so no advancement, sound or
        // payment follows.
        if (!data.discoverMob(typeId)) {
            syncFull(player); // nothing new: re-assert without payment or sound
            return;
        }
        AdvancementHelper.grant(player, "book/scanned_creature", "scanned");
        // Collect the practice nodes waiting on this mob: their names, total cost and first page.
        String typeKey = typeId.toString();
        List<String> names = new ArrayList<>();
        float unlockCost = 0;
        String page = "";
        // Matching compares the node's required discovery and the mob type as strings. Every
        // matching node adds its name and cost, and only the first non-blank page is kept.
        for (PracticeNode node : PracticeGraphManager.INSTANCE.graph().all()) {
            if (node.requiresDiscovery == null || !node.requiresDiscovery.toString().equals(typeKey)) continue;
            names.add(PracticeNetworking.displayName(node));
            unlockCost += (float) node.cost;
            if (page.isEmpty() && node.page != null && !node.page.isBlank()) page = node.page;
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_RESONATE,
                SoundSource.PLAYERS, 0.9F, 1.4F);
        double worth = Numen.ofCreature(mob.getType()).orElse(0);
        climbLadder(player, worth);
        // Mobs are not capped like items; their worth is compressed by scanWorth instead. With
        // scan_pay_scale at 500, a worth of 500 gives 500·ln(1+√2) ≈ 440.7 as the roll's input.
        int[] essence = DiscoveryPay.roll(DiscoveryPay.scanWorth(worth));
        // Experience still uses the raw worth, so a 500-worth mob gives 5 points.
        int xp = DiscoveryPay.xpFor(worth);
        essence = DiscoveryPay.fold(essence);
        DiscoveryPay.give(player, essence);
        if (xp > 0) player.giveExperiencePoints(xp);
        sendMeasured(player, typeKey, names, mob.getType(), unlockCost, page, essence, xp);
    }

    /** Scan-worth milestones, each granting a {@code scan_over_<n>} advancement. */
    private static final int[] LADDER_OVER = {500, 1000, 2000, 9000};

    private static void climbLadder(ServerPlayer player, double worth) {
        // Every threshold at or below the worth is granted. A worth of 2500 grants the 500, 1000
        // and 2000 milestones in one call.
        for (int threshold : LADDER_OVER) {
            if (worth >= threshold) AdvancementHelper.grant(player, "scan_over_" + threshold, "scanned");
        }
    }

    /** Regrants the scan milestones at login from the mobs and seeds already discovered. */
    private static void climbFromMemory(ServerPlayer player) {
        // Once the top milestone is done, the scan of stored mobs and seeds is skipped entirely.
        if (AdvancementHelper.isDone(player, "scan_over_" + LADDER_OVER[LADDER_OVER.length - 1])) return;
        PlayerPracticeData data = data(player);
        double max = 0;
        for (Identifier typeId : data.discoveredMobs()) {
            var type = BuiltInRegistries.ENTITY_TYPE.getOptional(typeId);
            if (type.isPresent()) max = Math.max(max,
                    Numen.ofCreature(type.get()).orElse(0));
        }
        // Items count their full Numen form.
        for (Identifier seed : data.seeds()) {
            // Seeds that the current registry no longer knows resolve to air and are skipped. Only
            // seeds are weighed, not the items they unlocked.
            Item item = BuiltInRegistries.ITEM.getValue(seed);
            if (item != Items.AIR) max = Math.max(max,
                    Numen.ofStack(new ItemStack(item)).orElse(0));
        }
        climbLadder(player, max);
    }

    /**
     * Sends a scanned creature's measure to the player: its Numen worth and {@link MobValue}
     * inputs, the practice nodes it unlocks, and the essence and experience paid.
     */
    private static void sendMeasured(ServerPlayer player, String typeKey, List<String> names,
                                      EntityType<?> type, float unlockCost, String page, int[] essence, int xp) {
        float mobNumen = 0;
        float regenPerSec = 0;
        byte origin = 2;
        float health = 0, attack = 0;
        boolean ability = false;
        // With a null type, the zero defaults and origin 2 are sent. grantMob always passes the
        // scanned mob's type.
        if (type != null) {
            var worth = Numen.ofCreature(type);
            mobNumen = worth.isPresent() ? (float) worth.getAsDouble() : 0;
            MobValue.Inputs in = MobValue.inputs(type);
            origin = in.source();
            health = in.health();
            attack = in.attack();
            ability = in.ability();
            // Per-second Numen regeneration for this mob's worth.
            regenPerSec = (float) (mobNumen * ValueTables.numenRegenPerSecond());
        }
        // No item fields are set (empty earned list, id -1). The mob list still goes along, so it
        // includes the creature just discovered.
        ServerPlayNetworking.send(player, new DiscoveryPayloads.DiscoverySyncPayload(false, List.of(), -1, List.of(),
                mobList(data(player)), typeKey, names, mobNumen, origin, health, attack, ability,
                regenPerSec, unlockCost, page, essence[0], essence[1], essence[2], xp));
    }

    /** Sends the player's whole discovered-items set and the discovered mobs. */
    public static void syncFull(ServerPlayer player) {
        PlayerPracticeData data = data(player);
        // The live set is read directly, so this reflects whatever rebuild or scans last put
        // there.
        List<Integer> ids = new ArrayList<>(data.discoveredItemsLive().size());
        for (Item item : data.discoveredItemsLive()) ids.add(BuiltInRegistries.ITEM.getId(item));
        // The leading true marks a full sync, with every item id in the earned list and all
        // payment fields at zero.
        ServerPlayNetworking.send(player, new DiscoveryPayloads.DiscoverySyncPayload(true,
                ids, -1, List.of(), mobList(data), "", List.of(), 0,
                (byte) 2, 0, 0, false, 0, 0, "", 0, 0, 0, 0));
    }

    /**
     * Rebuilds discovered items from the stored seeds, skipping ids the current registries no
     * longer know. Clearing first keeps repeated rebuilds from stacking up.
     */
    private static void rebuild(ServerPlayer player) {
        PlayerPracticeData data = data(player);
        var discovered = data.discoveredItemsLive();
        // Without this clear, items unlocked by data that a reload removed would remain
        // discovered.
        discovered.clear();
        List<Item> seeds = new ArrayList<>();
        for (Identifier id : data.seeds()) {
            Item item = BuiltInRegistries.ITEM.getValue(id);
            // Ids unknown to the current registry resolve to air and are left out, without being
            // removed from the stored seeds.
            if (item != Items.AIR) seeds.add(item);
        }
        DiscoveryGraph.propagate(discovered, seeds, player.level().getServer().registryAccess());
    }

    public static boolean knows(ServerPlayer player, Item item) {
        return data(player).isDiscovered(item);
    }

    private static List<String> mobList(PlayerPracticeData data) {
        List<String> out = new ArrayList<>();
        for (Identifier id : data.discoveredMobs()) out.add(id.toString());
        return out;
    }

    private static PlayerPracticeData data(ServerPlayer player) {
        // The cast throws ClassCastException for a player object that does not implement
        // PlayerDataAccessor.
        return ((PlayerDataAccessor) player).melvinia$getPracticeData();
    }
}
