/*
 * Registers the mod's network payload types with NeoForge and supplies a handler for each. Four
 * server-to-client payloads push rift HUD, loot preview, handbook and sigil-discovery state into
 * client-side holders. Four client-to-server payloads drive the inscription table and a daily
 * dissolution counter. Every handler passes its body to context.enqueueWork, which runs it on the
 * game thread instead of the network thread. Server handlers check that the sender is a
 * ServerPlayer and, where needed, that the open menu is an InscriptionTableScreenHandler, and
 * ignore the request otherwise; state they change is sent back through SigilDiscoverySyncPayload
 * or HandbookSyncPayload.
 */
package com.melvinia.network;

import com.melvinia.access.PlayerDataAccessor;
import com.melvinia.client.RiftHudState;
import com.melvinia.client.SigilClientState;
import com.melvinia.screen.HandbookClientState;
import com.melvinia.screen.InscriptionTableScreenHandler;
import com.melvinia.sigil.PlayerDiscoveredSigils;
import com.melvinia.sigil.SigilPatternManager;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ModNetworking {

    private ModNetworking() {
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // The string "1" is the protocol version for every payload registered through this
        // registrar, so both sides must register the same value.
        PayloadRegistrar registrar = event.registrar("1");

        registrar.playToClient(
                RiftHudSyncPayload.ID,
                RiftHudSyncPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    // One payload type carries both updates and the clear signal, and the flag
                    // picks which client-state call runs.
                    if (payload.isClear()) {
                        RiftHudState.clear();
                    } else {
                        RiftHudState.update(payload);
                    }
                })
        );

        registrar.playToClient(
                RiftLootPreviewPayload.ID,
                RiftLootPreviewPayload.CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        RiftLootPreviewCache.populate(payload))
        );

        registrar.playToClient(
                HandbookSyncPayload.ID,
                HandbookSyncPayload.CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        HandbookClientState.update(payload))
        );

        registrar.playToClient(
                SigilDiscoverySyncPayload.ID,
                SigilDiscoverySyncPayload.CODEC,
                (payload, context) -> context.enqueueWork(() ->
                        SigilClientState.set(payload.masks(),
                                payload.hintCharges(),
                                payload.hintLastDay()))
        );

        // Server-side handlers — receive from the client and act accordingly

        registrar.playToServer(
                AutoFillSigilPayload.ID,
                AutoFillSigilPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player contextPlayer = context.player();
                    // context.player() is typed as Player, so this pattern check drops any request
                    // that does not come from a server-side player.
                    if (!(contextPlayer instanceof ServerPlayer player)) return;
                    AbstractContainerMenu menu = player.containerMenu;
                    // The sigil choice only applies to the menu the player has open right now, so
                    // a packet that arrives after the table was closed is dropped here.
                    if (!(menu instanceof InscriptionTableScreenHandler table)) return;
                    table.onSigilSelect(player, payload.sigilId());
                })
        );

        registrar.playToServer(
                InscribeSigilPayload.ID,
                InscribeSigilPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player contextPlayer = context.player();
                    if (!(contextPlayer instanceof ServerPlayer player)) return;
                    AbstractContainerMenu menu = player.containerMenu;
                    if (!(menu instanceof InscriptionTableScreenHandler table)) return;
                    table.inscribe(player, payload.sigilId());
                })
        );

        registrar.playToServer(
                SigilHintPayload.ID,
                SigilHintPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    Player contextPlayer = context.player();
                    if (!(contextPlayer instanceof ServerPlayer player)) return;
                    AbstractContainerMenu menu = player.containerMenu;
                    if (!(menu instanceof InscriptionTableScreenHandler table)) return;
                    String sigilId = payload.sigilId();
                    // Patterns are loaded before gridFor is consulted; a null id or an unknown
                    // sigil ends the request with no resync.
                    SigilPatternManager.INSTANCE.ensureLoaded();
                    if (sigilId == null || SigilPatternManager.INSTANCE.gridFor(sigilId) == null) return;
                    // Re-verify server-side: no hint once eight or more cells are already discovered
                    if (Integer.bitCount(PlayerDiscoveredSigils.mask(player, sigilId)) >= 8) return;
                    // Usefulness is checked before tryUseHint, so on this path a charge is not
                    // spent on a hint that would reveal nothing, while the resync still refreshes
                    // the client's masks and charges.
                    if (!table.hasUsefulHint(player, sigilId)) {
                        PacketDistributor.sendToPlayer(player, SigilDiscoverySyncPayload.forPlayer(player));
                        return;
                    }
                    // When tryUseHint returns false, nothing is revealed, but the client is still
                    // resynced so its hint display matches the server.
                    if (!PlayerDiscoveredSigils.tryUseHint(player)) {
                        PacketDistributor.sendToPlayer(player, SigilDiscoverySyncPayload.forPlayer(player));
                        return;
                    }
                    // The cell is revealed only after tryUseHint succeeded, and the final sync
                    // carries the updated mask and charge values together.
                    table.revealHintCell(player, sigilId);
                    PacketDistributor.sendToPlayer(player, SigilDiscoverySyncPayload.forPlayer(player));
                })
        );

        registrar.playToServer(
                DissolutionUsePayload.ID,
                DissolutionUsePayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    net.minecraft.world.entity.player.Player p = context.player();
                    if (!(p instanceof net.minecraft.server.level.ServerPlayer player)) return;

                    com.melvinia.access.PlayerDataAccessor data =
                            (com.melvinia.access.PlayerDataAccessor) player;
                    // Requests from players who have not unlocked dissolution are ignored, with no
                    // sync sent back.
                    if (!data.melvinia$isDissolutionUnlocked()) return;

                    // The day index is clock time divided by the 24000-tick day, so a time of
                    // 50000 gives day 2.
                    long currentDay = player.level().getDefaultClockTime() / 24000L;
                    // The first use on a new day resets the counter and stores that day, which
                    // makes the limit apply per day and not over the player's lifetime.
                    if (currentDay != data.melvinia$getDissolutionLastDay()) {
                        data.melvinia$setDissolutionUsesToday(0);
                        data.melvinia$setDissolutionLastDay(currentDay);
                    }

                    // Because the reset runs first, requests arriving at 0, 1 and 2 uses pass, and
                    // the fourth request of a day stops here before the counter rises.
                    if (data.melvinia$getDissolutionUsesToday() >= 3) return;

                    data.melvinia$setDissolutionUsesToday(data.melvinia$getDissolutionUsesToday() + 1);

                    // The whole handbook state is rebuilt from the player data, so the client
                    // receives the new use count and day in one payload.
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player,
                            new HandbookSyncPayload(
                                    data.melvinia$isDissolutionUnlocked(),
                                    data.melvinia$isClassBrowserUnlocked(),
                                    data.melvinia$getDissolutionUsesToday(),
                                    data.melvinia$getDissolutionLastDay(),
                                    data.melvinia$isGuidebookBound()));
                })
        );

    }
}
