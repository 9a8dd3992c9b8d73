// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps, per payload type, its codec, handler and allowed directions (one table for the JVM). */
public class PayloadRegistrar {
    record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, boolean toClient, boolean toServer) {}

    static final Map<CustomPacketPayload.Type<?>, Entry> ENTRIES = new HashMap<>();
    /**
     * Only shown in the duplicate-registration error in this stub; NeoForge also checks the
     * network version against the other side's when they connect and refuses on a mismatch, which
     * never happens here.
     */
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Entry(codec, handler, true, false));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Entry(codec, handler, false, true));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, new Entry(codec, handler, true, true));
    }

    private PayloadRegistrar add(CustomPacketPayload.Type<?> type, Entry entry) {
        if (ENTRIES.putIfAbsent(type, entry) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice (network version " + version + ")");
        }
        return this;
    }
}
