/*
 * Declares a payload with no fields that carries nothing but its channel ID, so the receiver
 * reacts only to its arrival.
 */
package com.melvinia.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Empty signal: open the research bookshelf.
 */
public record OpenShelfPayload() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenShelfPayload> ID =
            new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("melvinia", "open_shelf"));

    /**
     * The unit codec adds no bytes to the message, and each decode returns this same pre-built
     * instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenShelfPayload> CODEC =
            StreamCodec.unit(new OpenShelfPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() { return ID; }
}
