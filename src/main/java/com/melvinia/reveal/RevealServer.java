package com.melvinia.reveal;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.network.SunstoneRevealPayload;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;
import com.melvinia.practice.PlayerPracticeData;
import com.melvinia.transport.NumenBarServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;

/** Server side of the reveal: answers client requests while a revealing item is raised. */
public final class RevealServer {
    private RevealServer() {}

    /** At most one answer per player within this many ticks. */
    private static final long MIN_ANSWER_INTERVAL_TICKS = 5;

    /**
     * Game tick of each player's last answer; entries leave only through forget and clearAll.
     */
    private static final Map<UUID, Long> LAST_ANSWER = new HashMap<>();

    /**
     * Answers a reveal request: scans around the player and sends the sites, mob readings, item worths, undiscovered ids,
     * discovery digest and stalker snapshot, then the numen bars.
     */
    public static void handleRequest(ServerPlayer player) {
        if (player == null) {
            return;
        }
        RevealTier tier = RevealingItem.raisedTier(player);
        if (tier == null) {
            return; // no revealing item raised
        }
        // Repeated requests cannot force more than one answer per interval.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        Long lastAnswer = LAST_ANSWER.get(player.getUUID());
        // A clock that went backwards allows an answer. With the last answer at tick 100, a
        // request at 103 is dropped and one at 105 is answered.
        if (lastAnswer != null && now >= lastAnswer && now - lastAnswer < MIN_ANSWER_INTERVAL_TICKS) {
            return;
        }
        // Stamped before scanning, so a slow scan still counts as the answer.
        LAST_ANSWER.put(player.getUUID(), now);
        List<RevealSite> sites = StructureTrails.sitesFor(level, player, tier);
        List<RevealScan.MobReading> energies = RevealScan.readEnergies(level, player.position(), tier.localRadius());
        List<RevealScan.ItemWorth> worths = RevealScan.readItemWorths(level, player.position(), tier.localRadius());
        // Ids of scanned mobs and items the player has not discovered yet.
        PlayerPracticeData practice =
                ((PlayerDataAccessor) player).melvinia$getPracticeData();
        List<Integer> undiscovered = new ArrayList<>(energies.size() + worths.size());
        for (RevealScan.MobReading reading : energies) {
            // The entity may have gone since the scan; unknown ids are left out of the list.
            Entity e = level.getEntity(reading.entityId());
            if (e != null && !practice.hasDiscoveredMob(
                    BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()))) {
                undiscovered.add(reading.entityId());
            }
        }
        for (RevealScan.ItemWorth worth : worths) {
            if (level.getEntity(worth.entityId()) instanceof ItemEntity stack) {
                Item item = stack.getItem().getItem();
                if (DiscoveryGraph.isScannable(item) && !practice.isDiscovered(item)) {
                    undiscovered.add(worth.entityId());
                }
            }
        }
        int discoveryDigest = DiscoveryDigest.of(
                practice.discoveredItemsLive(), practice.discoveredMobs());
        PhantomStalker.Snapshot stalker = PhantomStalker.snapshotOf(player);
        ServerPlayNetworking.send(player,
                new SunstoneRevealPayload(sites, energies, worths, undiscovered, discoveryDigest,
                        stalker.specters(), stalker.safe()));
        // Numen bars for the local scan radius.
        NumenBarServer.sendRevealBars(player, (int) tier.localRadius());
    }

    /** Drops a player's reveal state; a player still raising the item has its clarity accounting closed first. */
    public static void forget(ServerPlayer player) {
        // The clarity flush runs before forget(UUID) drops the Clarity state.
        if (player.isUsingItem()
                && player.getUseItem().getItem()
                        instanceof RevealingItem revealing) {
            Clarity.flushOnStop(
                    player.level(),
                    player,
                    player.getUseItem(),
                    revealing.revealTier(),
                    player.getUseItemRemainingTicks());
        }
        forget(player.getUUID());
    }

    /** Drops all reveal state kept for this player id. */
    public static void forget(UUID player) {
        LAST_ANSWER.remove(player);
        StructureTrails.forget(player);
        PhantomStalker.forget(player);
        Clarity.forget(player);
    }

    /** Clears all reveal state. */
    public static void clearAll() {
        LAST_ANSWER.clear();
        StructureTrails.clearAll();
        Clarity.clearTransients();
        PhantomStalker.clearAll();
    }
}
