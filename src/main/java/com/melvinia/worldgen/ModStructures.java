/*
 * Defines the structure type and piece type used by GroundedTemplateStructure and
 * GroundedTemplatePiece, and registers them through Reg. The codec for NoFluidProcessor is
 * registered alongside them. The structure type and the piece type share the id melvinia:grounded
 * in their separate registries.
 */
package com.melvinia.worldgen;

import com.melvinia.platform.Reg;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Structure type, piece type, and the {@link NoFluidProcessor} codec used by the grounded template
 * structures.
 */
public final class ModStructures {
    private ModStructures() {}

    /**
     * The type only supplies the codec that decodes structure definitions.
     */
    public static final StructureType<GroundedTemplateStructure> GROUNDED = () -> GroundedTemplateStructure.CODEC;

    /**
     * The cast picks the template-piece factory form, whose loader takes the template manager and
     * the tag, matching the tag constructor.
     */
    public static final StructurePieceType GROUNDED_PIECE = (StructurePieceType.StructureTemplateType) GroundedTemplatePiece::new;

    public static void register() {
        Reg.register(BuiltInRegistries.STRUCTURE_TYPE, Identifier.fromNamespaceAndPath("melvinia", "grounded"), GROUNDED);
        Reg.register(BuiltInRegistries.STRUCTURE_PIECE, Identifier.fromNamespaceAndPath("melvinia", "grounded"), GROUNDED_PIECE);
        Reg.register(BuiltInRegistries.STRUCTURE_PROCESSOR, Identifier.fromNamespaceAndPath("melvinia", "no_fluid"), NoFluidProcessor.CODEC);
    }
}
