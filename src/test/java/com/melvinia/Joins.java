package com.melvinia;

import io.netty.buffer.Unpooled;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.network.registration.PayloadPacket;

/** Another player joining the shared game with a connection of its own (no client reads it: what it was sent waits there). */
final class Joins {
    private Joins() {}

    /** Logs a player in at (x, 64, 0) as the server does (a player that was here before gets back what it was saved with). */
    static ServerPlayer join(String name, int x) {
        ServerPlayer p = new ServerPlayer(GameTest.game.server, GameTest.game.level, name);
        p.setPos(x + 0.5, 64, 0.5);
        new ServerGamePacketListenerImpl(GameTest.game.server, p);
        GameTest.game.server.getPlayerList().placeNewPlayer(p);
        return p;
    }

    /** Logs the player out (the server saves it as it leaves). */
    static void leave(ServerPlayer p) {
        GameTest.game.server.getPlayerList().remove(p);
    }

    /** The names (id paths) of the payloads the player was sent, in order. */
    static List<String> sent(ServerPlayer p) {
        return p.connection.getUnsentPackets().stream().filter(x -> x instanceof PayloadPacket)
                .map(x -> ((PayloadPacket) x).payloadType().id().getPath()).toList();
    }

    /** The payloads of one type the player was sent, decoded as its client would. */
    static <T extends CustomPacketPayload> List<T> sent(ServerPlayer p, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        return p.connection.getUnsentPackets().stream().filter(x -> x instanceof PayloadPacket pp && pp.payloadType().equals(type))
                .map(x -> codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(((PayloadPacket) x).data()), p.registryAccess())))
                .toList();
    }

    /** A command source for the player at a permission level; feedback goes to its chat. */
    static CommandSourceStack source(ServerPlayer p, int level) {
        return new CommandSourceStack(p::sendSystemMessage, p.position(), p.level(), level, p.getName().getString(),
                p.getName(), p.level().getServer(), p);
    }

    static boolean said(ServerPlayer p, String text) {
        return p.getSystemMessages().stream().anyMatch(m -> m.getString().contains(text));
    }
}
