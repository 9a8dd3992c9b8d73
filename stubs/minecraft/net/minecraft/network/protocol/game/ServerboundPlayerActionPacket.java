// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

// A player's action on a block or its held item; here only the release of the item in use.
public record ServerboundPlayerActionPacket(Action action) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handlePlayerAction(this);
    }

    public enum Action {
        RELEASE_USE_ITEM
    }
}
