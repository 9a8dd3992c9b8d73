package com.melvinia.util;

import org.joml.Vector3f;

/**
 * Tiny helpers for dealing with particle colors.
 *
 * <p>{@link #rgb(Vector3f)} centralizes the float-to-byte packing so every particle emitter in
 * the mod agrees on how palette colors map to an {@code int} RGB value.
 */
public final class ParticleColors {

    private ParticleColors() {}

    /**
     * Pack a {@link Vector3f} color (components in {@code [0.0, 1.0]}) into a
     * {@code 0x00RRGGBB} int. Components outside {@code [0,1]} are clamped.
     */
    public static int rgb(Vector3f v) {
        // Rounds rather than truncates, so 0.5 maps to 128; 1.2 scales to 306 and clamps to 255.
        int r = clamp(Math.round(v.x() * 255f));
        int g = clamp(Math.round(v.y() * 255f));
        int b = clamp(Math.round(v.z() * 255f));
        // Clamping keeps each channel within 8 bits, so shifts never overlap.
        return (r << 16) | (g << 8) | b;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
