/*
 * Sends every payload over one SimpleChannel as an Envelope. encode writes the payload's type id
 * and then the payload, using the codec PayloadTypeRegistry holds for that id. decode reads the
 * id, looks up the same codec and decodes the rest. Both sides wrap the buffer in a
 * RegistryFriendlyByteBuf so payload codecs can look up registries. handle runs on the main
 * thread: payloads sent to the server go to ServerPlayNetworking with the sending player, and
 * others go to the client receiver registered for the payload's type. register() must run before
 * any Envelope is sent or received.
 */
package com.melvinia.platform.net;

import com.melvinia.platform.fabric.networking.v1.PayloadTypeRegistry;
import com.melvinia.platform.fabric.networking.v1.ServerPlayNetworking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Every payload rides this one SimpleChannel, prefixed with its type id. Payload codecs get the live server's
 * RegistryAccess when a server is running, otherwise the one from clientRegistries.
 */
public final class ModChannel {
  private static final String VERSION = "1";

  /**
   * Both the client and server checks accept only "1", so peers must report the same VERSION to
   * connect.
   */
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("melvinia", "main"),
      () -> VERSION,
      VERSION::equals,
      VERSION::equals
  );

  public record Envelope(CustomPacketPayload payload) {
  }

  /**
   * Volatile so a replacement set on one thread is seen by the network thread that encodes or
   * decodes.
   */
  public static volatile Supplier<RegistryAccess> clientRegistries = () -> RegistryAccess.f_243945_;

  public static void register() {
    // Envelope is the channel's only message, so every payload shares discriminator 0, and the
    // type id written in encode tells payloads apart.
    CHANNEL.messageBuilder(Envelope.class, 0)
        .encoder(ModChannel::encode)
        .decoder(ModChannel::decode)
        .consumerMainThread(ModChannel::handle)
        .add();
  }

  private static RegistryAccess registries() {
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    // Whenever a server is running in this process, its registries are used, even for decoding on
    // the client side.
    return server != null ? server.m_206579_() : clientRegistries.get();
  }

  private static void encode(Envelope envelope, FriendlyByteBuf buf) {
    ResourceLocation id = envelope.payload.type().id();
    StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.codec(id);
    // An unregistered payload throws before anything is written to the buffer.
    if (codec == null) throw new IllegalStateException("Unregistered payload " + id);
    // The id must come before the payload body, because decode reads the id first to choose the
    // codec.
    buf.m_130085_(id);
    codec.encode(new RegistryFriendlyByteBuf(buf, registries()), envelope.payload);
  }

  private static Envelope decode(FriendlyByteBuf buf) {
    ResourceLocation id = buf.m_130281_();
    StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload> codec = PayloadTypeRegistry.codec(id);
    if (codec == null) throw new IllegalStateException("Unregistered payload " + id);
    // The wrapper reads from the same buffer, so the payload is read from just after the id.
    return new Envelope(codec.decode(new RegistryFriendlyByteBuf(buf, registries())));
  }

  private static void handle(Envelope envelope, Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    if (context.getDirection() == NetworkDirection.PLAY_TO_SERVER) {
      ServerPlayNetworking.dispatch(envelope.payload, context.getSender());
    } else {
        @SuppressWarnings("unchecked")
        Consumer<CustomPacketPayload> receiver =
            ((Consumer<CustomPacketPayload>) PayloadTypeRegistry.CLIENT_RECEIVERS.get(
                envelope.payload.type()
            ));
        // payloads without a client receiver are dropped
        if(receiver!=null)
          receiver.accept(envelope.payload);
    }
    // The packet is marked handled on both paths, including when no client receiver exists.
    context.setPacketHandled(true);
  }

  private ModChannel() {
  }
}
