// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
