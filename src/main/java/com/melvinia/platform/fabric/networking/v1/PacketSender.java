package com.melvinia.platform.fabric.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Handle for sending custom payloads to a connected player. */
@FunctionalInterface
public interface PacketSender {
    /**
     * With a single method, a lambda around a connection's send call is enough.
     */
    void sendPacket(CustomPacketPayload payload);
}
