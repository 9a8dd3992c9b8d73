// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network;

import com.google.common.collect.Lists;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.PayloadPacket;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** Encoded now, queued on the player's connection; the client decodes and handles it on its next tick. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (CustomPacketPayload p : Lists.asList(payload, payloads)) {
            player.connection.send(PayloadPacket.encode(p, PacketFlow.CLIENTBOUND, player.registryAccess()));
        }
    }
}
