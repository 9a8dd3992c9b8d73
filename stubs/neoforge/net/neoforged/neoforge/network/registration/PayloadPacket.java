// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.PacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * A custom payload on the loopback connection: the bytes its registered StreamCodec wrote. The
 * receiving listener handles it when its side runs its tasks: decode, then the registered handler.
 */
public record PayloadPacket(CustomPacketPayload.Type<?> payloadType, byte[] data, PacketFlow flow) implements Packet<PacketListener> {
    @SuppressWarnings("unchecked")
    public static PayloadPacket encode(CustomPacketPayload payload, PacketFlow flow, RegistryAccess access) {
        PayloadRegistrar.Entry entry = entry(payload.type(), flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), access);
        ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new PayloadPacket(payload.type(), bytes, flow);
    }

    private static PayloadRegistrar.Entry entry(CustomPacketPayload.Type<?> type, PacketFlow flow) {
        PayloadRegistrar.Entry entry = PayloadRegistrar.ENTRIES.get(type);
        if (entry == null || !(flow.isClientbound() ? entry.toClient() : entry.toServer())) {
            throw new IllegalStateException("Payload " + type.id() + " is not registered to go " + flow);
        }
        return entry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handle(PacketListener listener) {
        Player player = flow.isClientbound() ? Minecraft.getInstance().player : ((ServerGamePacketListenerImpl) listener).player;
        PayloadRegistrar.Entry entry = entry(payloadType, flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data), player.registryAccess());
        CustomPacketPayload payload = ((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec()).decode(buf);
        IPayloadContext context = new IPayloadContext() {
            public PacketFlow flow() {
                return flow;
            }

            public Player player() {
                return player;
            }
        };
        ((IPayloadHandler<CustomPacketPayload>) entry.handler()).handle(payload, context);
    }
}
