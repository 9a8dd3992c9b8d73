// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.nbt.CompoundTag;

/** Saved data of an entity or block entity together with its type; the tag never holds the "id". */
public final class TypedEntityData<IdType> {
    private final IdType type;
    private final CompoundTag tag;

    private TypedEntityData(IdType type, CompoundTag tag) {
        this.type = type;
        this.tag = tag;
    }

    public static <T> TypedEntityData<T> of(T type, CompoundTag tag) {
        CompoundTag copy = tag.copy();
        copy.remove("id");
        return new TypedEntityData<>(type, copy);
    }

    /** Stored as the tag with the type's id under "id". */
    public static <T> Codec<TypedEntityData<T>> codec(Codec<T> typeCodec) {
        return CompoundTag.CODEC.comapFlatMap(tag -> {
            var id = tag.get("id");
            if (id == null) return DataResult.error(() -> "Missing id in entity data");
            return typeCodec.parse(net.minecraft.nbt.NbtOps.INSTANCE, id).map(t -> of(t, tag));
        }, data -> {
            CompoundTag copy = data.tag.copy();
            copy.put("id", typeCodec.encodeStart(net.minecraft.nbt.NbtOps.INSTANCE, data.type).getOrThrow());
            return copy;
        });
    }

    public IdType type() {
        return type;
    }

    public CompoundTag copyTagWithoutId() {
        return tag.copy();
    }

    public boolean contains(String key) {
        return tag.contains(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TypedEntityData<?> d && type.equals(d.type) && tag.equals(d.tag);
    }

    @Override
    public int hashCode() {
        return 31 * type.hashCode() + tag.hashCode();
    }
}
