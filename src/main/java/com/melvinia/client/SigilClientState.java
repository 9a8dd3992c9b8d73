package com.melvinia.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Client-side cache of the player's sigil progress: the per-sigil progress bitmasks
 * and the investigation hint balance.
 */
public final class SigilClientState {
    private SigilClientState() {}

    private static final Map<String, Integer> MASKS = new HashMap<>();
    /**
     * Until the first sync, three charges and a never-set day, which hints() reports as a full
     * balance.
     */
    private static int hintCharges = 3;
    private static long hintLastDay = Long.MIN_VALUE;

    public static void set(Map<String, Integer> masks, int charges, long lastDay) {
        MASKS.clear();
        if (masks != null) MASKS.putAll(masks);
        hintCharges = charges;
        hintLastDay = lastDay;
    }

    /** The 0..511 cube bitmask for one sigil, or 0 if the player has no progress on it. */
    public static int mask(String sigilId) {
        Integer m = MASKS.get(sigilId);
        return m == null ? 0 : m;
    }

    /** True if this sigil's bitmask is full. */
    public static boolean has(String sigilId) {
        // 0x1FF has all nine low bits set, the 511 upper end of the range.
        return mask(sigilId) == 0x1FF;
    }

    /** How many sigils have a full bitmask. */
    public static int count() {
        int n = 0;
        for (Integer m : MASKS.values()) if (m != null && m == 0x1FF) n = n + 1;
        return n;
    }

    /** The investigation hint balance with passive daily regrowth applied, given the
     * client world's day; at most 3. */
    public static int hints(long nowDays) {
        if (hintLastDay == Long.MIN_VALUE) return 3;
        // A recorded day after the client's day is treated as today, so elapsed days are never
        // negative.
        long last = Math.min(hintLastDay, nowDays);
        // Clamps the synced balance to 0..3 before regrowth.
        int charges = Math.max(0, Math.min(hintCharges, 3));
        long elapsed = nowDays - last;
        // One charge per elapsed day, capped at 3; e.g. 1 charge, last day 10, now day 12 gives 3.
        // Elapsed is capped before the int cast, so long gaps can't overflow.
        if (nowDays > last) charges = Math.min(3,
                charges + (int) Math.min(3L, elapsed));
        return charges;
    }
}
