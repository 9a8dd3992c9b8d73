/*
 * Keeps a per-world set of door positions as saved data, created or loaded through SavedFiles.get
 * under one key. add and remove change the set and mark the record dirty only when the set really
 * changes, so the save hook writes it out. save packs each position into a long and fromNbt
 * unpacks the same array. getDoorPositions returns the live set itself, not a copy.
 */
package com.melvinia.data;

import com.melvinia.util.SavedFiles;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world record of placed empowered doors (their lower halves), read by
 * {@link com.melvinia.util.EmpoweredDoorTracker}.
 */
public final class EmpoweredDoorState extends SavedData implements SavedFiles.Writes {
    private static final String KEY = "melvinia_empowered_doors";
    private static final String NBT_DOORS = "Doors";

    private final Set<BlockPos> doors = new HashSet<>();

    public static EmpoweredDoorState get(ServerLevel level) {
        return SavedFiles.get(level, KEY, EmpoweredDoorState::new, EmpoweredDoorState::fromNbt);
    }

    public Set<BlockPos> getDoorPositions() {
        return doors;
    }

    public void add(BlockPos pos) {
        // Repeat adds change nothing and do not mark the record dirty.
        if (doors.add(pos.immutable())) setDirty();
    }

    public void remove(BlockPos pos) {
        // BlockPos equality goes by coordinates, so a mutable position finds its stored copy
        // without immutable(); removing an absent position leaves the record clean.
        if (doors.remove(pos)) setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Each position becomes one long through asLong, which fromNbt reverses with BlockPos.of;
        // the array follows the set's iteration order, so that order can differ between saves.
        tag.putLongArray(NBT_DOORS, doors.stream().mapToLong(BlockPos::asLong).toArray());
        return tag;
    }

    public static EmpoweredDoorState fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        EmpoweredDoorState s = new EmpoweredDoorState();
        // A missing array loads as an empty record.
        for (long v : tag.getLongArray(NBT_DOORS).orElse(new long[0])) {
            s.doors.add(BlockPos.of(v));
        }
        return s;
    }
}
