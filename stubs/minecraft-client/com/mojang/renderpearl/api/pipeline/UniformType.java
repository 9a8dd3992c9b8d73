// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, COMBINED_IMAGE_SAMPLER, TEXEL_BUFFER
}
