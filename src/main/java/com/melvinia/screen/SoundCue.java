package com.melvinia.screen;

/**
 * A one-shot sound flag: {@link #set} arms it and {@link #take} consumes the arming once.
 */
final class SoundCue {
    /**
     * Starts unarmed; only set arms it.
     */
    private boolean pending;

    /** Arm for one play. Idempotent — arming twice is still one sound. */
    void set() {
        pending = true;
    }

    /** Withdraw a pending play. */
    void clear() {
        pending = false;
    }

    /** Consume the arming; true at most once per {@link #set}. */
    boolean take() {
        // A second take after one set returns false.
        if (!pending) return false;
        pending = false;
        return true;
    }
}
