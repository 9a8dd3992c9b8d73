package com.melvinia.util;

import com.mojang.serialization.Codec;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Access to world-scoped saved data. Each store is read and written through
 * a CompoundTag codec built from its loader and its save method, and is
 * registered under the mod namespace with any "melvinia_" prefix stripped.
 */
public final class SavedFiles {
    private SavedFiles() {}

    /**
     * A world-scoped store that writes itself to a tag.
     */
    public interface Writes {
        CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);
    }

    public static <T extends SavedData & Writes> T get(
            ServerLevel level, String file, Supplier<T> fresh,
            BiFunction<CompoundTag, HolderLookup.Provider, T> load) {
        RegistryAccess registries = level.registryAccess();
        // The codec captures this level's registries, and saving always starts from an empty tag.
        Codec<T> codec = CompoundTag.CODEC.xmap(
                tag -> load.apply(tag, registries),
                store -> store.save(new CompoundTag(), registries));
        // "melvinia_bleed" and "bleed" both map to the id melvinia:bleed, so both
        // spellings reach the same store.
        var path = file.startsWith("melvinia_")
                ? file.substring("melvinia_".length()) : file;
        // An existing or loaded store is returned as is; fresh is only called when none exists
        // yet.
        return level.getDataStorage().computeIfAbsent(new SavedDataType<>(
                Identifier.fromNamespaceAndPath("melvinia", path), fresh, codec,
                DataFixTypes.SAVED_DATA_MAP_INDEX));
    }
}
