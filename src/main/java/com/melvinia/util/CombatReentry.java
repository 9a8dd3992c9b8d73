package com.melvinia.util;

/**
 * Per-thread re-entrancy guard for counter resolution: while a counter is
 * being resolved, the damage it deals must not open another counter.
 */
public final class CombatReentry {

    private CombatReentry() {}

    /**
     * Flag per thread, starting false, so a counter on one thread never blocks another.
     */
    private static final ThreadLocal<Boolean> RESOLVING_COUNTER = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /** Is a counter already being resolved on this thread? */
    public static boolean isResolvingCounter() {
        return RESOLVING_COUNTER.get();
    }

    /** Marks a counter resolution in progress; returns false (do nothing) if one already is. */
    public static boolean beginCounter() {
        // No nesting count is kept. A caller whose begin returned false must not call endCounter,
        // or it clears the outer resolution.
        if (RESOLVING_COUNTER.get()) return false;
        RESOLVING_COUNTER.set(true);
        return true;
    }

    /**
     * Call once after each successful beginCounter, ideally in a finally block, so an exception
     * does not leave counters disabled on this thread.
     */
    public static void endCounter() {
        RESOLVING_COUNTER.set(false);
    }
}
