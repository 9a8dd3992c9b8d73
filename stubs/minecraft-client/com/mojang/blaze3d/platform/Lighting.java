// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.platform;

// Which light set is current; nothing is uploaded.
public class Lighting {
    public static final int UBO_SIZE = 32;

    public void setupFor(Entry entry) { }

    public enum Entry {
        LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN
    }
}
