// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.protocol;

/** A message between the server and the client; the receiving side's listener handles it (CONTRACT seam 5). */
public interface Packet<T> {
    void handle(T listener);
}
