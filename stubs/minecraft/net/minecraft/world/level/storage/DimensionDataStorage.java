// Stand-in for Minecraft 26.x (common side): the saved data of one level, by id.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Live data stays in memory; save() encodes dirty data, and after clearLoaded() the next get decodes it again. */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> loaded = new HashMap<>();
    private final Map<Identifier, Tag> saved = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        types.put(type.id(), type);
        return (T) loaded.computeIfAbsent(type.id(), id -> {
            Tag tag = saved.get(id);
            T data = tag == null ? null : type.codec().parse(NbtOps.INSTANCE, tag).result().orElse(null);
            return data != null ? data : type.constructor().get();
        });
    }
}
