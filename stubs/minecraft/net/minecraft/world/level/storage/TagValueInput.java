// Stand-in for Minecraft 26.x (common side): a ValueInput reading from a CompoundTag.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public class TagValueInput implements ValueInput {
    private final HolderLookup.Provider lookup;
    private final CompoundTag tag;

    private TagValueInput(HolderLookup.Provider lookup, CompoundTag tag) { this.lookup = lookup; this.tag = tag; }

    public static ValueInput create(HolderLookup.Provider lookup, CompoundTag tag) { return new TagValueInput(lookup, tag); }

    /**
     * Decodes without the lookup, unlike Minecraft, which decodes through registry-aware ops so
     * registry references resolve.
     */
    @Override public <T> Optional<T> read(String key, Codec<T> codec) { return tag.read(key, codec); }
    @Override public <T> Optional<T> read(MapCodec<T> codec) { return tag.read(codec); }
    @Override public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(c -> new TagValueInput(lookup, c)); }

    @Override public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return tag.getList(key).map(l -> {
            List<T> out = new ArrayList<>();
            // Elements that fail to decode are dropped silently, unlike Minecraft, which reports
            // them to a problem reporter.
            for (Tag t : l) codec.parse(NbtOps.INSTANCE, t).result().ifPresent(out::add);
            return new TypedInputList<>() {
                @Override public Stream<T> stream() { return out.stream(); }
                @Override public Iterator<T> iterator() { return out.iterator(); }
            };
        });
    }
    @Override public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> new TypedInputList<>() {
            @Override public Stream<T> stream() { return Stream.empty(); }
            @Override public Iterator<T> iterator() { return java.util.Collections.emptyIterator(); }
        });
    }

    @Override public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }
    @Override public byte getByteOr(String key, byte fallback) { return tag.getByteOr(key, fallback); }
    @Override public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }
    @Override public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }
    @Override public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }
    @Override public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }
    @Override public Optional<String> getString(String key) { return tag.getString(key); }
    @Override public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }
    @Override public Optional<int[]> getIntArray(String key) { return tag.getIntArray(key); }
}
