/*
 * Returns the colour fully opaque when its alpha is below four.
 */
package com.melvinia.client.render;

public final class TextInk {
    private TextInk() {}

    public static int opaque(int argb) {
        return (argb & 0xFC000000) == 0 ? argb | 0xFF000000 : argb;
    }
}
