// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.client.network;

import com.google.common.collect.Lists;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadPacket;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** Encoded now, queued on the client's connection; the server decodes and handles it when it runs its tasks. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        for (CustomPacketPayload p : Lists.asList(payload, payloads)) {
            connection.send(PayloadPacket.encode(p, PacketFlow.SERVERBOUND, connection.registryAccess()));
        }
    }
}
