// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final BoundingBox box;

    public StructureStart(BoundingBox box) { this.box = box; }

    public BoundingBox getBoundingBox() { return box; }
    public boolean isValid() { return box != null; }
}
