/*
 * Static helpers that split a packed 32-bit ARGB int into channel floats from 0 to 1. For example,
 * 0x80FF0000 gives alpha 128/255 and red 1.
 */
package com.melvinia.platform;

public final class Argb {

    private Argb() {
    }

    public static float r(int argb) {
        return ((argb >> 16) & 0xFF) / 255.0f;
    }

    public static float g(int argb) {
        return ((argb >> 8) & 0xFF) / 255.0f;
    }

    public static float b(int argb) {
        return (argb & 0xFF) / 255.0f;
    }

    public static float a(int argb) {
        // The unsigned shift keeps alpha positive even when the top bit is set.
        return (argb >>> 24) / 255.0f;
    }

}
