package com.melvinia.chalk;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongPredicate;

import net.minecraft.nbt.CompoundTag;

/**
 * Per-point switch state for a pattern, stored as packed longs. The passive and circle sets list
 * points turned off from a default of on. The active and square lists list points turned on from a
 * default of off.
 */
public final class RingWiring {
    public static final long MIDDLE = Long.MIN_VALUE; // the middle point, always accepted by nextSquare

    // Pattern points whose passive gate is closed (the default is open).
    public final Set<Long> passiveOff = new LinkedHashSet<>();
    // Pattern points whose connector is switched off.
    public final Set<Long> circlesOff = new LinkedHashSet<>();
    // Pattern points switched on, default off.
    public final List<Long> activeOn = new ArrayList<>();
    // Squares switched on, visited round-robin by nextSquare.
    public final List<Long> squaresOn = new ArrayList<>();

    /**
     * Can fall out of range when squaresOn shrinks or is loaded from NBT; nextSquare resets it to
     * 0 before use.
     */
    public int turn; // index of the next square to try

    /**
     * A nonzero turn alone makes this non-empty, matching toNbt, which writes "turn" only when it
     * is nonzero.
     */
    public boolean isEmpty() {
        return passiveOff.isEmpty()
                && circlesOff.isEmpty()
                && activeOn.isEmpty()
                && squaresOn.isEmpty()
                && turn == 0;
    }

    // Toggle membership in a default-off list. Returns the new state.
    public boolean toggleOn(List<Long> list, long pt) {
        // The long argument boxes to Long, so this removes by value rather than by index.
        if (list.remove(pt)) return false;
        list.add(pt);
        return true;
    }

    // Toggle membership in a set (the storage leg): returns the new state TRUE = kept, FALSE = off.
    public boolean toggleOff(Set<Long> set, long pt) {
        if (set.remove(pt)) return true; // was in the set -> default restored -> kept
        set.add(pt);
        return false; // now off
    }

    // Directly set whether `pt` is in the default-off list; on=true adds it,
    // on=false removes it.
    public void setOn(List<Long> list, long pt, boolean on) {
        if (on) {
            // The contains check keeps the list free of duplicates.
            if (!list.contains(pt)) list.add(pt);
        } else list.remove(pt);
    }

    // Set whether `pt` is KEPT by a default-ON storage list: on=true means default restored
    // (remove from set), on=false means turned off (add to set).
    public void setOff(Set<Long> set, long pt, boolean on) {
        if (on) set.remove(pt);
        else set.add(pt);
    }

    // Round-robin over the on squares, skipping ones the caller's predicate rejects
    // so possible jobs aren't starved behind a blocked one.
    public Long nextSquare(LongPredicate reachable) {
        // Makes at most one full lap. For example, with three squares and turn 2, it tries index
        // 2, then 0, then 1.
        if (squaresOn.isEmpty()) return null;
        for (int i = 0; i < squaresOn.size(); i++) {
            // Re-checked on every step because turn may be stale or negative.
            if (turn >= squaresOn.size() || turn < 0) turn = 0;
            long pt = squaresOn.get(turn);
            // Advances before testing, so the next call starts after the square just returned or
            // rejected.
            turn = (turn + 1) % squaresOn.size();
            if (pt == MIDDLE || reachable.test(pt)) return pt;
        }
        // Every square was rejected during one lap.
        return null;
    }

    /**
     * Empty collections and a zero turn are left out, so an empty wiring gives an empty tag.
     */
    public CompoundTag toNbt() {
        CompoundTag nbt = new CompoundTag();
        if (!passiveOff.isEmpty()) nbt.putLongArray("pOff", passiveOff.stream().mapToLong(Long::longValue).toArray());
        if (!circlesOff.isEmpty()) nbt.putLongArray("cOff", circlesOff.stream().mapToLong(Long::longValue).toArray());
        if (!activeOn.isEmpty()) nbt.putLongArray("aOn", activeOn.stream().mapToLong(Long::longValue).toArray());
        if (!squaresOn.isEmpty()) nbt.putLongArray("sOn", squaresOn.stream().mapToLong(Long::longValue).toArray());
        if (turn != 0) nbt.putInt("turn", turn);
        return nbt;
    }

    /**
     * Missing keys read as empty and a missing turn reads as 0; turn is not range-checked here.
     */
    public static RingWiring fromNbt(CompoundTag nbt) {
        RingWiring w = new RingWiring();
        for (long l : nbt.getLongArray("pOff").orElse(new long[0])) w.passiveOff.add(l);
        for (long l : nbt.getLongArray("cOff").orElse(new long[0])) w.circlesOff.add(l);
        for (long l : nbt.getLongArray("aOn").orElse(new long[0])) w.activeOn.add(l);
        for (long l : nbt.getLongArray("sOn").orElse(new long[0])) w.squaresOn.add(l);
        w.turn = nbt.getIntOr("turn", 0);
        return w;
    }
}
