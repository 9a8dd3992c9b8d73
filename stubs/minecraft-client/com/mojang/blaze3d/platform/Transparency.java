// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.platform;

public enum Transparency {
    NONE, TRANSPARENT, TRANSLUCENT
}
