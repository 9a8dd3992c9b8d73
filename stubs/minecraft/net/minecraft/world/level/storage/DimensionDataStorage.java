// Stand-in for Minecraft 26.x (common side): the saved data of one level, by id.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A store is read with its type's codec from its file (folder/namespace/path.dat, the encoded store under "data") the
 * first time it is asked for, or made new when there is none; saveAndJoin writes each store marked dirty since.
 */
public class DimensionDataStorage {
    private final Map<Identifier, SavedData> loaded = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new HashMap<>();
    private final Path folder;

    public DimensionDataStorage(Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData data = loaded.get(type.id());
        if (data == null) {
            data = read(type);
            loaded.put(type.id(), data);
            types.put(type.id(), type);
        }
        return (T) data;
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type.id());
        if (!Files.exists(file)) return type.constructor().get();
        try {
            CompoundTag root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            return type.codec().parse(NbtOps.INSTANCE, root.get("data")).getOrThrow(m -> new IOException(file + ": " + m));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes every store changed since it was read or last written. */
    public void saveAndJoin() {
        loaded.forEach((id, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.put("data", encode(types.get(id), data));
            try {
                Files.createDirectories(file(id).getParent());
                NbtIo.writeCompressed(root, file(id));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.setDirty(false);
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends SavedData> net.minecraft.nbt.Tag encode(SavedDataType<T> type, SavedData data) {
        return type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow();
    }

    private Path file(Identifier id) { return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat"); }
}
