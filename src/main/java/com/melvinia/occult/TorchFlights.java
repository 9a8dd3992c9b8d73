package com.melvinia.occult;

import com.melvinia.util.SavedFiles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Occult torches currently taken aloft, keyed by the position they were taken from. Any
 * torch still listed can be put back with {@link #restore}; {@link #landed} drops one from
 * the list once it is home.
 *
 * Tracked as saved world data so the list is written to and read back from disk.
 */
public final class TorchFlights extends SavedData implements SavedFiles.Writes {
    private static final String KEY = "melvinia_torch_flights";
    private static final String NBT_FLIGHTS = "Flights";

    public record Lifted(BlockPos origin, BlockState state) {
    }

    private final List<Lifted> inAir = new ArrayList<>();

    public static TorchFlights get(ServerLevel level) {
        return SavedFiles.get(level, KEY, TorchFlights::new, TorchFlights::fromNbt);
    }

    /** Remember the torches taken from these positions; null states are skipped. */
    public void lift(List<BlockPos> origins, List<BlockState> states) {
        // Pairs by index and stops at the shorter list, so extra origins or states are ignored.
        for (int i = 0; i < origins.size() && i < states.size(); i++) {
            if (states.get(i) == null) {
                continue;
            }
            // immutable() keeps the stored origin from changing if the caller reuses a mutable
            // position.
            inAir.add(new Lifted(origins.get(i).immutable(), states.get(i)));
        }
        setDirty();
    }

    /** Forget the torch that was taken from {@code origin}, if it is floating. */
    public void landed(BlockPos origin) {
        // Removes every entry at that origin, duplicates included. It only marks dirty when
        // something was actually removed.
        if (inAir.removeIf(lifted -> lifted.origin().equals(origin))) {
            setDirty();
        }
    }

    /** Put every floating torch back where it was taken. */
    public void restore(ServerLevel level) {
        // Returning early keeps an empty list from marking the data dirty.
        if (inAir.isEmpty()) {
            return;
        }
        // Iterating a copy keeps the loop valid if homing a torch changes inAir. The list is
        // cleared afterwards either way.
        for (Lifted lifted : List.copyOf(inAir)) {
            RiteTorches.home(level, lifted.origin(), lifted.state());
        }
        inAir.clear();
        setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Lifted lifted : inAir) {
            CompoundTag saved = new CompoundTag();
            saved.store("origin", BlockPos.CODEC, lifted.origin());
            saved.put("state", NbtUtils.writeBlockState(lifted.state()));
            list.add(saved);
        }
        tag.put(NBT_FLIGHTS, list);
        return tag;
    }

    public static TorchFlights fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
        TorchFlights flights = new TorchFlights();
        ListTag list = tag.getListOrEmpty(NBT_FLIGHTS);

        var blocks = provider.lookupOrThrow(Registries.BLOCK);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag saved = list.getCompoundOrEmpty(i);
            // Entries without a readable origin are skipped.
            BlockPos origin = saved.read("origin", BlockPos.CODEC).orElse(null);
            if (origin == null) {
                continue;
            }
            BlockState state = NbtUtils.readBlockState(blocks, saved.getCompoundOrEmpty("state"));
            // A missing or unreadable state is read back as air, so such entries are dropped
            // rather than homed as air.
            if (!state.isAir()) {
                flights.inAir.add(new Lifted(origin, state));
            }
        }
        return flights;
    }
}
