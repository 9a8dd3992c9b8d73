package com.melvinia.reveal;

import com.melvinia.util.SavedFiles;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world record of taken site columns. Sites whose column is taken are skipped
 * by {@link StructureTrails}. Keyed horizontally only.
 */
public final class TakenSites extends SavedData implements SavedFiles.Writes {
    /**
     * Key under which SavedFiles stores this record per level.
     */
    private static final String KEY = "melvinia_taken_sites";
    private static final String NBT_COLUMNS = "Columns";

    /**
     * Holds packed x, z block columns; height is never stored.
     */
    private final LongSet columns = new LongOpenHashSet();

    public static TakenSites get(ServerLevel level) {
        return SavedFiles.get(level, KEY, TakenSites::new, TakenSites::fromNbt);
    }

    /** Packs a block column into a long key. */
    private static long key(int x, int z) {
        // Block x and z are packed as they are, not converted to chunk coordinates.
        return ChunkPos.pack(x, z);
    }

    /** Record {@code pos}'s column as taken and drop cached trails near it. */
    public void mark(BlockPos pos) {
        // Repeat marks change nothing: no dirty flag and no cache drop.
        if (columns.add(key(pos.getX(), pos.getZ()))) {
            setDirty();
            // Drops cached trails so the next sitesFor search skips or restores this site.
            StructureTrails.forgetColumn(pos.getX(), pos.getZ());
        }
    }

    /** Clear {@code pos}'s column and drop cached trails near it. */
    public void unmark(BlockPos pos) {
        if (columns.remove(key(pos.getX(), pos.getZ()))) {
            setDirty();
            StructureTrails.forgetColumn(pos.getX(), pos.getZ());
        }
    }

    /** True when the column at {@code x}, {@code z} is taken. */
    public boolean isTaken(int x, int z) {
        return columns.contains(key(x, z));
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putLongArray(NBT_COLUMNS, columns.toLongArray());
        return tag;
    }

    public static TakenSites fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        TakenSites s = new TakenSites();
        // A missing array loads as an empty record.
        for (long v : tag.getLongArray(NBT_COLUMNS).orElse(new long[0])) {
            s.columns.add(v);
        }
        return s;
    }
}
