// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

// A player's server end of the loopback connection (CONTRACT seam 5): send() hands packets to the
// client's queue once the loader has linked it (earlier ones wait); receive() queues a client packet
// to be handled when the server runs its tasks.
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player; // moved to the new body on respawn
    private final MinecraftServer server;
    private final List<Packet<?>> unsent = new ArrayList<>();
    private Consumer<Packet<?>> toClient;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
        player.connection = this;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    public void send(Packet<?> packet) {
        if (toClient != null) toClient.accept(packet);
        else unsent.add(packet);
    }

    public void linkClient(Consumer<Packet<?>> toClient) {
        this.toClient = toClient;
        List<Packet<?>> waiting = List.copyOf(unsent);
        unsent.clear();
        waiting.forEach(toClient);
    }

    /** Closes the connection: the client is told why, and the server removes the player (it is saved as it leaves). */
    public void disconnect(Component reason) {
        send(new ClientboundDisconnectPacket(reason));
        server.getPlayerList().remove(player);
    }

    public List<Packet<?>> getUnsentPackets() {
        return unsent;
    }

    @SuppressWarnings("unchecked")
    public void receive(Packet<?> packet) {
        server.execute(() -> ((Packet<ServerGamePacketListener>) packet).handle(this));
    }
}
