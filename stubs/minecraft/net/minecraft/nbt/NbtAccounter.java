// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.nbt;

/** Limits how much a read may allocate; the stand-in only counts depth. */
public class NbtAccounter {
    private final int maxDepth;

    public NbtAccounter(long quota, int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE, 512);
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota, 512);
    }

    int maxDepth() {
        return maxDepth;
    }
}
