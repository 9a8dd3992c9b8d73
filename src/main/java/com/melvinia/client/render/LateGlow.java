package com.melvinia.client.render;

/**
 * Glow that must land after the terrain: additive layers written here are submitted in the
 * after-terrain phase, once the caller's own buffers have been flushed.
 */
public final class LateGlow {

    private LateGlow() {}

    /** The late buffers of {@code buffers}; flushing {@code buffers} flushes them too. */
    public static DrawBuffers consumers(DrawBuffers buffers) {
        return buffers.late();
    }
}
