// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network;

/** A side of a connection that packets are handled by. */
public interface PacketListener {
}
