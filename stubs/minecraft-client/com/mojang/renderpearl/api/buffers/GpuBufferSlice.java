// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    public MappedView map(boolean read, boolean write) {
        ByteBuffer all = buffer.data();
        return new MappedView(all.slice((int) offset, (int) Math.min(length, all.capacity() - offset)));
    }

    public record MappedView(ByteBuffer data) implements AutoCloseable {
        @Override
        public void close() {}
    }
}
