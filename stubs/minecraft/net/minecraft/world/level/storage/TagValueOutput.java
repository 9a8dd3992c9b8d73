// Stand-in for Minecraft 26.x (common side): a ValueOutput writing into a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;

public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    /**
     * Keeps no registry lookup, unlike Minecraft's create, which encodes through registry-aware
     * ops.
     */
    public TagValueOutput(CompoundTag tag) { this.tag = tag; }

    public static TagValueOutput createWithoutContext() { return new TagValueOutput(new CompoundTag()); }

    public CompoundTag buildResult() { return tag; }

    @Override public <T> void store(String key, Codec<T> codec, T value) { tag.store(key, codec, value); }
    @Override public <T> void storeNullable(String key, Codec<T> codec, T value) { if (value != null) store(key, codec, value); }
    @Override public <T> void store(MapCodec<T> codec, T value) { tag.store(codec, value); }
    @Override public void putBoolean(String key, boolean v) { tag.putBoolean(key, v); }
    @Override public void putByte(String key, byte v) { tag.putByte(key, v); }
    @Override public void putShort(String key, short v) { tag.putShort(key, v); }
    @Override public void putInt(String key, int v) { tag.putInt(key, v); }
    @Override public void putLong(String key, long v) { tag.putLong(key, v); }
    @Override public void putFloat(String key, float v) { tag.putFloat(key, v); }
    @Override public void putDouble(String key, double v) { tag.putDouble(key, v); }
    @Override public void putString(String key, String v) { tag.putString(key, v); }
    @Override public void putIntArray(String key, int[] v) { tag.putIntArray(key, v); }
    @Override public void discard(String key) { tag.remove(key); }

    @Override public ValueOutput child(String key) {
        CompoundTag c = new CompoundTag();
        tag.put(key, c);
        return new TagValueOutput(c);
    }

    @Override public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new TypedOutputList<>() {
            // An element that fails to encode is dropped without notice, unlike Minecraft, which
            // reports it.
            @Override public void add(T value) { codec.encodeStart(NbtOps.INSTANCE, value).ifSuccess(list::add); }
        };
    }
}
