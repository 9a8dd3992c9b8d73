/*
 * Issues world-wide mark identities from a single counter saved with the overworld: next returns
 * the current value, advances it and flags the data dirty so save persists it.
 */
package com.melvinia.chalk;

import com.melvinia.util.SavedFiles;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** World-wide counter of mark identities, kept with the overworld. */
public class MarkLedger extends SavedData implements SavedFiles.Writes {
    private int next = 1;

    public static int next(ServerLevel level) {
        // A level of any dimension resolves to the overworld's ledger, so ids stay unique across
        // dimensions.
        MarkLedger ledger = ledgerOf(level.getServer().overworld());
        int id = ledger.next++;
        ledger.setDirty();
        return id;
    }

    private static MarkLedger ledgerOf(ServerLevel level) {
        return SavedFiles.get(level, "melvinia_mark_ledger",
                MarkLedger::new, MarkLedger::fromNbt);
    }

    private static MarkLedger fromNbt(CompoundTag tag, HolderLookup.Provider provider) {
        MarkLedger ledger = new MarkLedger();
        // A missing or non-positive stored value becomes 1, so issued ids start at 1.
        ledger.next = Math.max(1, tag.getIntOr("next", 0));
        return ledger;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("next", next);
        return tag;
    }
}
