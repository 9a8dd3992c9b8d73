// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

// Blocks of uniform data written into a buffer that grows as a frame needs; endFrame starts over.
public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage {
    private final String label;
    private final int blockSize;
    private int capacity;
    private GpuBuffer buffer;
    private int used;

    public DynamicGpuDataStorageMapped(String label, int blockSize, int initialCapacity, int framesInFlight) {
        this.label = label;
        this.blockSize = Math.max(16, (blockSize + 15) & ~15);
        this.capacity = Math.max(1, initialCapacity);
        this.buffer = RenderSystem.getDevice().createBuffer(() -> label, 128, (long) this.capacity * this.blockSize);
    }

    public GpuBufferSlice writeData(T data) {
        if (used == capacity) {
            capacity *= 2;
            buffer = RenderSystem.getDevice().createBuffer(() -> label, 128, (long) capacity * blockSize);
            used = 0;
        }
        GpuBufferSlice slice = buffer.slice((long) used * blockSize, blockSize);
        data.write(slice.map(false, true).data());
        used++;
        return slice;
    }

    public void endFrame() { used = 0; }
}
