// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM, DEPTH32_FLOAT
}
