// Stand-in for Minecraft 26.x (common side): the pieces of a structure start (not kept: no world generation places them).
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class StructurePiecesBuilder {
    public void addPiece(StructurePiece piece) {}
}
