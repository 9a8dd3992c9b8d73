// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol;

public enum PacketFlow {
    SERVERBOUND, CLIENTBOUND;

    public boolean isClientbound() {
        return this == CLIENTBOUND;
    }
}
