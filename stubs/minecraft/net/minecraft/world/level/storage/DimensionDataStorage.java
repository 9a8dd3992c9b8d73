// Stand-in for Minecraft 26.x (common side): the saved data of one level, by id.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Live data stays in memory (nothing is written to disk or read back). */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> loaded = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) loaded.computeIfAbsent(type.id(), id -> type.constructor().get());
    }
}
