// Stand-in for Minecraft 26.x (common side): only what MelviNia calls (mirroring is not modelled).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

/**
 * Placement settings; setMirror drops its argument, unlike Minecraft, which keeps and applies the
 * mirror.
 */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.ZERO;
    private final List<StructureProcessor> processors = new ArrayList<>();

    public StructurePlaceSettings setRotation(Rotation r) { rotation = r; return this; }
    public StructurePlaceSettings setMirror(Mirror m) { return this; }
    public StructurePlaceSettings setRotationPivot(BlockPos p) { rotationPivot = p; return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor p) { processors.add(p); return this; }
    public Rotation getRotation() { return rotation; }
    public BlockPos getRotationPivot() { return rotationPivot; }
    public List<StructureProcessor> getProcessors() { return processors; }
}
