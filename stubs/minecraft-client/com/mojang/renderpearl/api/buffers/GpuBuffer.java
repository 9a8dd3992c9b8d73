// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

// A buffer is plain heap memory; nothing reaches a GPU.
public class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final long size;
    private ByteBuffer data;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.size = size;
    }

    public ByteBuffer data() {
        if (data == null) data = ByteBuffer.allocate((int) Math.min(size, Integer.MAX_VALUE - 8));
        return data;
    }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }

    public GpuBufferSlice.MappedView map(boolean read, boolean write) { return slice().map(read, write); }

    @Override
    public void close() { data = null; }

    @Override
    public String toString() { return "GpuBuffer[" + label.get() + "]"; }
}
