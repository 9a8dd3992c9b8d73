// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings setRotation(Rotation r) { rotation = r; return this; }
    public StructurePlaceSettings setMirror(Mirror m) { return this; }
    public StructurePlaceSettings setRotationPivot(BlockPos p) { return this; }
    public StructurePlaceSettings addProcessor(StructureProcessor p) { return this; }
    public Rotation getRotation() { return rotation; }
}
