// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE, KEYBOARD;

        public Key getOrCreate(int value) { return new Key(this, value); }
    }

    public record Key(Type type, int value) {
        public int getValue() { return value; }

        /**
         * Names come out like keyboard.65, unlike Minecraft's translation keys such as
         * key.keyboard.a.
         */
        public String getName() { return value < 0 ? "key.keyboard.unknown" : type.name().toLowerCase() + "." + value; }
    }
}
