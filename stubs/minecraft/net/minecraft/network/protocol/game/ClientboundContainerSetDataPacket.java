// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;

public record ClientboundContainerSetDataPacket(int containerId, int id, int value) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleContainerSetData(this);
    }

    /** Sets the data slot of the client player's open menu when it is this menu. */
    public void applyTo(Player player) {
        if (player.containerMenu != null && player.containerMenu.containerId == containerId) player.containerMenu.setData(id, value);
    }
}
