// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
