/*
 * Registers every block entity type of the mod as a static field initialiser, passing each through
 * Reg.register into the built-in block-entity registry. Registration runs once, in field order,
 * when the class initialises, and register() is the hook that forces that. Each type pairs a
 * constructor reference with its host-block array. Those arrays read ModBlocks fields, so the
 * blocks must already exist when this class loads. The block entity classes pass these fields back
 * to their super constructors, as NumenStoneBlockEntity does with NUMEN_STONE.
 */
package com.melvinia.block.entity;

import com.melvinia.block.ModBlocks;
import com.melvinia.platform.Reg;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Block entity types, all registered under the "melvinia" namespace when this class first
 * loads. Each type lists the blocks allowed to host it. A block left out of its array cannot carry
 * that block entity. Each path is the id stored with saved block entities, so renaming one orphans
 * that data in existing worlds.
 */
public class ModBlockEntities {

    /**
     * Whatever Reg.register returns is kept as the field's value. The block entity constructors
     * hand that field to BlockEntity, so every new instance is tied to the registered type.
     */
    public static final BlockEntityType<InfusionTableBlockEntity> INFUSION_TABLE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "infusion_table"),
        new BlockEntityType<>(InfusionTableBlockEntity::new, new Block[]{ModBlocks.INFUSION_TABLE})
    );

    public static final BlockEntityType<AthanorBlockEntity> ATHANOR = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "athanor"),
        new BlockEntityType<>(AthanorBlockEntity::new, new Block[]{ModBlocks.ATHANOR})
    );

    public static final BlockEntityType<InscriptionTableBlockEntity> INSCRIPTION_TABLE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "inscription_table"),
        new BlockEntityType<>(InscriptionTableBlockEntity::new, new Block[]{ModBlocks.INSCRIPTION_TABLE})
    );

    public static final BlockEntityType<ScribesDeskBlockEntity> SCRIBES_DESK = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "scribes_desk"),
        new BlockEntityType<>(ScribesDeskBlockEntity::new, new Block[]{ModBlocks.SCRIBES_DESK})
    );

    public static final BlockEntityType<TableOfPracticeBlockEntity> TABLE_OF_PRACTICE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "table_of_practice"),
        new BlockEntityType<>(TableOfPracticeBlockEntity::new, new Block[]{ModBlocks.TABLE_OF_PRACTICE})
    );

    /**
     * The pattern repeats for each entry: a constructor reference, an id path, and a one-element
     * host array. Adding a type means adding one more field like this and referencing it from the
     * new block entity's constructor.
     */
    public static final BlockEntityType<ArcaneAnvilBlockEntity> ARCANE_ANVIL = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "arcane_anvil"),
        new BlockEntityType<>(ArcaneAnvilBlockEntity::new, new Block[]{ModBlocks.ARCANE_ANVIL})
    );

    public static final BlockEntityType<NumenWispBlockEntity> NUMEN_WISP = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "numen_wisp"),
        new BlockEntityType<>(NumenWispBlockEntity::new, new Block[]{ModBlocks.NUMEN_WISP})
    );

    public static final BlockEntityType<ArmoryCrateBlockEntity> ARMORY_CRATE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "armory_crate"),
        new BlockEntityType<>(ArmoryCrateBlockEntity::new, new Block[]{ModBlocks.ARMORY_CRATE})
    );

    public static final BlockEntityType<RiftAltarBlockEntity> RIFT_ALTAR = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rift_altar"),
        new BlockEntityType<>(RiftAltarBlockEntity::new, new Block[]{ModBlocks.RIFT_ALTAR})
    );

    public static final BlockEntityType<RiftBonusChestBlockEntity> RIFT_BONUS_CHEST = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rift_bonus_chest"),
        new BlockEntityType<>(RiftBonusChestBlockEntity::new, new Block[]{ModBlocks.RIFT_BONUS_CHEST})
    );

    public static final BlockEntityType<RiftBeamBlockEntity> RIFT_BEAM = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "rift_beam"),
        new BlockEntityType<>(RiftBeamBlockEntity::new, new Block[]{ModBlocks.RIFT_BEAM})
    );

    public static final BlockEntityType<LimeCauldronBlockEntity> LIME_CAULDRON = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "lime_cauldron"),
        new BlockEntityType<>(LimeCauldronBlockEntity::new, new Block[]{ModBlocks.LIME_CAULDRON})
    );

    public static final BlockEntityType<PoweredSunstoneBlockEntity> POWERED_SUNSTONE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "powered_sunstone"),
        new BlockEntityType<>(PoweredSunstoneBlockEntity::new, new Block[]{ModBlocks.POWERED_SUNSTONE})
    );

    public static final BlockEntityType<FractureCoreBlockEntity> FRACTURE_CORE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "fracture_core"),
        new BlockEntityType<>(FractureCoreBlockEntity::new, new Block[]{ModBlocks.FRACTURE_CORE})
    );

    /**
     * The id path "mark" and the host block ModBlocks.CHALK_DUST differ in name. Searching by
     * block name will therefore not find this type.
     */
    public static final BlockEntityType<MarkBlockEntity> MARK = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "mark"),
        new BlockEntityType<>(MarkBlockEntity::new, new Block[]{ModBlocks.CHALK_DUST})
    );

    public static final BlockEntityType<OchemaBlockEntity> OCHEMA = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "ochema"),
        new BlockEntityType<>(OchemaBlockEntity::new, new Block[]{ModBlocks.OCHEMA})
    );

    /**
     * One type is shared by three blocks. NumenStoneBlockEntity.tier() reads the hosting block to
     * tell them apart, so capacity and range follow whichever of these blocks it sits in. A new
     * tier block must be added to this array as well.
     */
    public static final BlockEntityType<NumenStoneBlockEntity> NUMEN_STONE = Reg.register(
        BuiltInRegistries.BLOCK_ENTITY_TYPE,
        Identifier.fromNamespaceAndPath("melvinia", "numen_stone"),
        new BlockEntityType<>(NumenStoneBlockEntity::new,
            new Block[]{ModBlocks.LAPILLUS, ModBlocks.BAETYL, ModBlocks.PERFECT_BAETYL})
    );

    /**
     * Call this during mod initialisation so that registration happens at a chosen point.
     * Otherwise it waits for the first access to any field here.
     */
    public static void register() {
        // Calling this loads the class, which registers the fields above.
    }
}
