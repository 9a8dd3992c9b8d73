// Stand-in for Minecraft 26.x's client and renderer: only what MelviNia calls.
package com.mojang.blaze3d.buffers;

// Adds up the size of a std140 block, with the same alignment as Std140Builder.
public final class Std140SizeCalculator {
    private int size;

    private Std140SizeCalculator add(int align, int bytes) {
        if (size % align != 0) size += align - size % align;
        size += bytes;
        return this;
    }

    public Std140SizeCalculator putFloat() { return add(4, 4); }
    public Std140SizeCalculator putVec2() { return add(8, 8); }
    public Std140SizeCalculator putVec3() { return add(16, 12); }
    public Std140SizeCalculator putVec4() { return add(16, 16); }
    public Std140SizeCalculator putMat4f() { return add(16, 64); }

    public int get() { return size; }
}
