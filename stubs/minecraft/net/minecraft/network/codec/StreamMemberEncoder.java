// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buf);
}
