package com.melvinia.core;

/**
 * Where the next ring may be placed and which rings may be wired.
 */
public final class Placement {
    private Placement() {}

    /**
     * Whether a ring may be added.
     *
     * @param have  the current ring count
     * @param want  the requested ring
     * @param cap   the highest ring allowed
     * @param atFee whether the fee is covered
     * @return {@code ""} when it may be added, else the reason it may not
     */
    public static String addRing(int have, int want, int cap, boolean atFee) {
        // Past this check have is below want, so only have equal to want minus one can pass the
        // next test.
        if (have >= want) return "exists";
        // only the next ring, and only within the cap
        if (have >= want - 1 && want <= cap) return atFee ? "" : "no_room";
        // A gap or a ring past the cap ends here: have 2 with want 4 is missing, as is have 3 with
        // want 4 under cap 3.
        return "missing";
    }

    /** Rings 1 up to the cap (at least 1) may be wired. */
    public static boolean wireRing(int ring, int cap) {
        return ring >= 1 && ring <= Math.max(1, cap);
    }
}
