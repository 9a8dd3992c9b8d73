// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

// The server's clock for the client's level: sent on join and every second.
public record ClientboundSetTimePacket(long gameTime, long dayTime) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetTime(this);
    }
}
