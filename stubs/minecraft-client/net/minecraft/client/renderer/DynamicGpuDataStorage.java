// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

public interface DynamicGpuDataStorage {
    interface DynamicGpuData {
        void write(ByteBuffer buffer);
    }
}
