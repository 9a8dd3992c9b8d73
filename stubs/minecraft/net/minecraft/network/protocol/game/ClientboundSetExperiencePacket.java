// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

// The client player's experience, sent when it changes.
public record ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel)
        implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSetExperience(this);
    }
}
