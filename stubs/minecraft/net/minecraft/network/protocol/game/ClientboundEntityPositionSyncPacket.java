// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.phys.Vec3;

// Where an entity now is and how it is turned (sent when either changed).
public record ClientboundEntityPositionSyncPacket(int id, Vec3 position, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleEntityPositionSync(this);
    }
}
