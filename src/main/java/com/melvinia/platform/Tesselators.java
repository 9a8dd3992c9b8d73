package com.melvinia.platform;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * Tesselator helpers.
 */
public final class Tesselators {

    private Tesselators() {
    }

    /**
     * Begins a buffer on the shared tesselator in {@code mode}/{@code format} and returns it ready for vertices.
     */
    public static BufferBuilder begin(final VertexFormat.Mode mode, final VertexFormat format) {
        // Every call hands out the buffer of the shared tesselator, not a new one.
        BufferBuilder buffer = Tesselator.m_85913_().m_85915_();
        buffer.m_166779_(mode, format);
        return buffer;
    }
}
