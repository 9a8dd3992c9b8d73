package com.melvinia.core;

/**
 * A ring, named by its circle and its 0-based index.
 */
public record RingId(CircleId circle, int index) {
    /**
     * A null circle or a negative index is rejected, and index 0 is ring 1.
     */
    public RingId {
        if (circle == null) throw new IllegalArgumentException("a ring without a circle");
        if (index < 0) throw new IllegalArgumentException("ring index " + index);
    }

    /** The 1-based ring number. */
    public int oneBased() { return index + 1; }
}
