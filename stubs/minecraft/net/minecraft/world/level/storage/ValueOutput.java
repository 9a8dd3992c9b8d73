// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

/** Writes saved values; TagValueOutput writes them into a CompoundTag. */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    <T> void storeNullable(String key, Codec<T> codec, T value);
    <T> void store(MapCodec<T> codec, T value);
    void putBoolean(String key, boolean v);
    void putByte(String key, byte v);
    void putShort(String key, short v);
    void putInt(String key, int v);
    void putLong(String key, long v);
    void putFloat(String key, float v);
    void putDouble(String key, double v);
    void putString(String key, String v);
    void putIntArray(String key, int[] v);
    ValueOutput child(String key);
    <T> TypedOutputList<T> list(String key, Codec<T> codec);
    void discard(String key);

    interface TypedOutputList<T> {
        void add(T value);
    }
}
